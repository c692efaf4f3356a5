/*
 * Draws a time-stamped track on an OpenMap map: a polyline through its points, a circle per point
 * coloured by class break, a larger ring behind the point at the current time, optional per-class
 * icons, and decluttered text labels. setTrack stores the x, y and value series and marks two
 * caches stale; validateBuffers joins x and y by timestamp and converts them to lat/lon through
 * the geo datum, and validatePixelsXY projects those to pixels through the accelerator supplied by
 * setShapePainter. Circles are written straight into the int pixels of a shared temporary image
 * supplied by setTemporaryImage, and only the touched rectangle is copied to the screen. Class
 * breaks must be set before setTrack, and the temporary image and accelerator must be supplied
 * before the first paint.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.swing.Icon;

import nl.ixvodex.util.BitmapMask;
import nl.ixvodex.util.CircleBitmapMaskFactory;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.swing.SwingUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArray;

import static nl.ixvodex.fews.common.colors.PredefinedColor.MAP_LABEL_BACKGROUND;
import static nl.ixvodex.fews.common.colors.PredefinedColor.MAP_LABEL_CURRENT_TIME;
import static nl.ixvodex.fews.common.colors.PredefinedColor.MAP_TRACK_CURRENT_TIME;
import static nl.ixvodex.fews.common.colors.PredefinedColor.MAP_TRACK_LINE;
import static nl.ixvodex.fews.common.colors.PredefinedColor.TEXT;
import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.Clasz.booleans;
import static nl.ixvodex.util.Clasz.doubles;
import static nl.ixvodex.util.Clasz.floats;
import static nl.ixvodex.util.Clasz.ints;
import static nl.ixvodex.util.Clasz.longs;
import static nl.ixvodex.util.swing.SwingUtils.getScaledDefaultFont;
import static nl.ixvodex.util.swing.SwingUtils.setDefaultTextRenderingHints;

public class TrackLayer extends Layer implements LayerPainter, Disposable, ShapePainterConsumer, DecluttererConsumer,
                                                 LabelPainter, TemporaryImageConsumer {

   public static final Clasz<TrackLayer> clasz = Clasz.get(TrackLayer.class);

   private ImageCache temporaryImage = null;

   /**
    * Size of the temporary image for the current paint, taken from the projection when one is
    * known, else from the component; circle drawing and the touched rectangle are clipped to it.
    */
   private int bitmapHeight = 0;
   private int bitmapWidth = 0;
   /**
    * Point-circle masks, one per symbol-size class or a single 12-pixel one; the background
    * factory holds the rings drawn behind the current-time point, 10 pixels wider.
    */
   private CircleBitmapMaskFactory circleBitmapMaskFactory = null;
   private CircleBitmapMaskFactory backgroundCircleBitmapMaskFactory = null;
   /**
    * Bounding box of every mask area marked in the current paint, clamped to the image; the
    * MAX/MIN sentinels mean nothing was drawn, which paint checks before copying.
    */
   private int minPixelX = Integer.MAX_VALUE;
   private int maxPixelX = Integer.MIN_VALUE;
   private int minPixelY = Integer.MAX_VALUE;
   private int maxPixelY = Integer.MIN_VALUE;

   Projection projection = null;
   private GeoDatum geoDatum = null;
   private TimeSeriesArray xSeries = null;
   private TimeSeriesArray ySeries = null;
   private TimeSeriesArray valueSeries = null;
   /**
    * Long.MIN_VALUE acts as "no current time", so no sample is highlighted until a time is set.
    */
   private long currentTime = Long.MIN_VALUE;
   private ClassBreaks classBreaks = null;
   private Color lineColor = MAP_TRACK_LINE.getColor();
   private final Stroke trackStroke = new BasicStroke(2F);
   /**
    * Unboxed in every comparison, so it must not be null. When true the ring is not drawn and only
    * the current-time point gets its circle.
    */
   private Boolean displayCurrentTrackOnly = false;
   /**
    * Number of valid joined samples; the buffers below may be longer and only their first size
    * entries belong to the current track.
    */
   private int size = 0;
   private long[] timeBuffer = longs.emptyArray();
   private int[] pixelXBuffer = ints.emptyArray();
   private int[] pixelYBuffer = ints.emptyArray();
   private double[] latBuffer = doubles.emptyArray();
   private double[] lonBuffer = doubles.emptyArray();
   private float[] valueBuffer = floats.emptyArray();
   /**
    * Measured label bounds per sample, -1 meaning not yet measured; labelPainted is reset on every
    * label paint.
    */
   private int[] labelWidths = ints.emptyArray();
   private int[] labelHeights = ints.emptyArray();
   private boolean[] labelPainted = booleans.emptyArray();
   private String[] labels = null;

   private ProjectionAccelerator projectionAccelerator = null;
   /**
    * Lat/lon goes stale when the series change; pixels go stale when the series or the projection
    * change.
    */
   private boolean trackLatLonDirty = false;
   private boolean trackPixelsDirty = false;
   private Declutterer declutterer = null;
   private FontMetrics fontMetrics = null;
   private boolean labelsVisible = true;

   public ClassBreaks getClassBreaks() {
      return classBreaks;
   }

   public void setClassBreaks(final ClassBreaks classBreaks) {
      this.classBreaks = classBreaks;
   }

   public void setTrack(final TimeSeriesArray valueSeries, final GeoDatum geoDatum,
                        final TimeSeriesArray xSeries, final TimeSeriesArray ySeries) {
      require.notNull(valueSeries).notNull(geoDatum).notNull(xSeries).notNull(ySeries);
      // Class breaks are needed here because the circle and ring masks are sized from them.
      if (classBreaks == null) throw new IllegalStateException("First set classBreaks");
      this.geoDatum = geoDatum;
      this.xSeries = xSeries;
      this.ySeries = ySeries;
      this.valueSeries = valueSeries;
      trackLatLonDirty = true;
      trackPixelsDirty = true;
      // With symbol sizes the rings are each size plus 10, so a class of size 8 gets an 18-pixel
      // ring around its 8-pixel circle.
      if (classBreaks.isSymbolSizeDefined()) {
         int[] symbolSizes = classBreaks.getSymbolSizes();
         circleBitmapMaskFactory = new CircleBitmapMaskFactory(symbolSizes);
         assert symbolSizes != null;
         IntArrayUtils.increment(symbolSizes, 10);
         backgroundCircleBitmapMaskFactory = new CircleBitmapMaskFactory(symbolSizes);
      } else {
         // Without symbol sizes one 12-pixel circle and one 22-pixel ring serve every class,
         // matching the 12 used as label symbol size.
         circleBitmapMaskFactory = new CircleBitmapMaskFactory(new int[]{12});
         backgroundCircleBitmapMaskFactory = new CircleBitmapMaskFactory(new int[]{22});
      }
      circleBitmapMaskFactory = new CircleBitmapMaskFactory(classBreaks.isSymbolSizeDefined() ? classBreaks.getSymbolSizes() : new int[]{12});
   }

   public TimeSeriesArray getValueSeries() {
      return valueSeries;
   }

   /**
    * After this, paint returns early because valueSeries is null and hasTrack reports false. The
    * label size arrays keep their length and are only reset to unmeasured; clearing the lat/lon
    * flag stops validateBuffers from reading the now-null series.
    */
   public void clear() {
      geoDatum = null;
      xSeries = null;
      ySeries = null;
      valueSeries = null;
      labels = null;
      Arrays.fill(labelWidths, -1);
      Arrays.fill(labelHeights, -1);
      size = 0;
      trackLatLonDirty = false;
   }

   public long getCurrentTime() {
      return currentTime;
   }

   public void setCurrentTime(final long currentTime) {
      this.currentTime = currentTime;
   }

   /**
    * Joins the series by timestamp: each x sample is paired with the y sample of the same time,
    * and skipped if there is none, if either is NaN, or if the datum yields a NaN lat or lon. For
    * example, x at times 10, 20, 30 with y only at 10 and 30, and x at 30 NaN, leaves one sample
    * at time 10. The value is looked up by the same time, and a missing one is stored as NaN so it
    * paints with the missing-value colour.
    */
   private void validateBuffers() {
      if (!trackLatLonDirty) return;
      trackLatLonDirty = false;
      EditableGeoPoint geoPoint = geoDatum.createEditablePoint();

      // Get xy coords which have a timestamp and are valid numbers
      int size1 = 0;
      long[] timeTmp = timeBuffer;
      double[] lonTmp = lonBuffer;
      double[] latTmp = latBuffer;
      float[] valueTmp = valueBuffer;
      for (int ix = 0, ixSize = xSeries.size(); ix < ixSize; ix++) {
         long t = xSeries.getTime(ix);
         int iy = ySeries.indexOfTime(t);
         if (iy == -1) continue;
         float x = xSeries.getValue(ix);
         if (Float.isNaN(x)) continue;
         float y = ySeries.getValue(iy);
         if (Float.isNaN(y)) continue;
         geoPoint.setXYZ(x, y, 0);
         double lat = geoPoint.getLatitude();
         double lon = geoPoint.getLongitude();
         if (Double.isNaN(lat) || Double.isNaN(lon)) continue;

         // The buffers grow at most once per pass, straight to the x series size, which no joined
         // count can exceed; they are reused across tracks and never shrink.
         if (size1 >= timeTmp.length) {
            timeTmp = LongArrayUtils.resize(timeTmp, ixSize);
            lonTmp = doubles.resizeArray(lonTmp, ixSize);
            latTmp = doubles.resizeArray(latTmp, ixSize);
            valueTmp = FloatArrayUtils.resize(valueTmp, ixSize);
         }
         timeTmp[size1] = t;
         latTmp[size1] = lat;
         lonTmp[size1] = lon;
         int iv = (valueSeries == null) ? -1 : valueSeries.indexOfTime(t);
         valueTmp[size1] = (iv == -1) ? Float.NaN : valueSeries.getValue(iv);
         size1++;
      }
      this.size = size1;
      this.timeBuffer = timeTmp;
      this.lonBuffer = lonTmp;
      this.latBuffer = latTmp;
      this.valueBuffer = valueTmp;
      trackLatLonDirty = false;
   }

   /**
    * Must run after validateBuffers, since it projects the first size lat/lon entries without
    * checking whether those are stale. Other methods treat an x of Integer.MIN_VALUE here as a
    * point not to draw.
    */
   private void validatePixelsXY() {
      if (!trackPixelsDirty) return;
      trackPixelsDirty = false;

      Point p = new Point();

      // Initialize pixel buffers if necessary
      if (size >= pixelXBuffer.length) {
         // New arrays are allocated only when the track needs at least as many entries as they
         // hold; otherwise the old ones are overwritten in place.
         pixelXBuffer = new int[size];
         pixelYBuffer = new int[size];
      }

      // Calculate pixel locations
      double[] latTmp = latBuffer;
      double[] lonTmp = lonBuffer;
      int[] pixelXTmp = pixelXBuffer;
      int[] pixelYTmp = pixelYBuffer;
      int sizeTmp = size;
      for (int i = 0; i < sizeTmp; i++) {
         projectionAccelerator.forward(latTmp[i], lonTmp[i], p);
         pixelXTmp[i] = p.x;
         pixelYTmp[i] = p.y;
      }
   }

   public void dispose() {
   }

   @Override
   public void projectionChanged(final ProjectionEvent projectionEvent) {
      // The projection is kept even without a track, so the next paint sizes its image from it.
      projection = projectionEvent.getProjection();
      if (geoDatum == null) return;
      // Only pixels go stale on a projection change; the lat/lon buffers stay valid.
      trackPixelsDirty = true;
      repaint();
   }

   /**
    * Everything is drawn in the line pass only. Order matters: polyline first, then circles for
    * all points, then circles for the current time again on top, then icons over all of it.
    */
   public void paint(final Graphics2D graphics2D, final boolean paintFill, final boolean paintLine) {
      if (!paintLine) return; // no painting in the fill pass
      if (valueSeries == null) return; // track not yet set
      validateBuffers();
      if (size == 0) return;
      validatePixelsXY();
      if (lineColor != null) paintLine(graphics2D);
      // The component size is the fallback when no projection has arrived yet; zero size before
      // layout skips circles and icons.
      bitmapWidth = this.getWidth();
      bitmapHeight = this.getHeight();
      if (projection != null) {
         bitmapWidth = projection.getWidth();
         bitmapHeight = projection.getHeight();
      }
      if (bitmapWidth <= 0 || bitmapHeight <= 0) return;
      temporaryImage.validate(bitmapWidth, bitmapHeight, null);
      BufferedImage temporaryBaseImage = (BufferedImage) temporaryImage.getImage();
      // The image is rewritten through its pixel array on every paint, so it is given no priority
      // for accelerated caching.
      temporaryBaseImage.setAccelerationPriority(0);
      // Requires the cached image to be backed by an int data buffer; circle masks write ARGB ints
      // straight into this array.
      int[] temporaryRgbBuffer = ((DataBufferInt) (temporaryBaseImage.getRaster().getDataBuffer())).getData();
      // Zero is fully transparent ARGB, so only painted circles show when the image is copied.
      Arrays.fill(temporaryRgbBuffer, 0);
      // background = transparent
      minPixelX = Integer.MAX_VALUE;
      maxPixelX = Integer.MIN_VALUE;
      minPixelY = Integer.MAX_VALUE;
      maxPixelY = Integer.MIN_VALUE;
      paintCircles(temporaryRgbBuffer, false); // all
      paintCircles(temporaryRgbBuffer, true); // current time
      // Copies just the touched rectangle; source and destination corners are identical, so
      // nothing is scaled or shifted.
      if (minPixelX != Integer.MAX_VALUE) {
         graphics2D.drawImage(temporaryBaseImage, minPixelX, minPixelY, maxPixelX, maxPixelY,
               minPixelX, minPixelY, maxPixelX, maxPixelY, this);
      }
      paintIcons(graphics2D, false); // all
   }

   /**
    * Connects all size points in buffer order, which is the x series order kept by the join.
    */
   private void paintLine(final Graphics2D graphics2D) {
      graphics2D.setStroke(trackStroke);
      graphics2D.setColor(lineColor);
      graphics2D.drawPolyline(pixelXBuffer, pixelYBuffer, size);
   }

   public void setShapePainter(final ShapePainter shapePainter) {
      this.projectionAccelerator = shapePainter.getProjectionAccelerator();
   }

   public void setDeclutterer(final Declutterer declutterer) {
      this.declutterer = declutterer;
   }

   /**
    * Missing values are drawn first and classes in ascending order, so a later class overwrites
    * earlier ones where circles overlap.
    */
   private void paintCircles(final int[] rgbBuffer, final boolean paintOnlyCurrentTime) {

      // Missing values
      paintMissingValueCircles(rgbBuffer, paintOnlyCurrentTime);

      // Classes
      for (int classIndex = 0, classes = classBreaks.size(); classIndex < classes; classIndex++)
         paintCircles(classIndex, rgbBuffer, paintOnlyCurrentTime);
   }

   private void paintMissingValueCircles(final int[] rgbBuffer, final boolean paintOnlyCurrentTime) {
      int rgb = classBreaks.getMissingValueRgb();
      // A zero alpha byte hides the missing-value class: nothing is drawn and no pixels are
      // reserved for it.
      if ((rgb & 0xff000000) == 0) return;
      int sizeTmp = size;
      int[] pixelXTmp = pixelXBuffer;
      int[] pixelYTmp = pixelYBuffer;
      int bitmapWidth1 = bitmapWidth;
      int bitmapHeight1 = bitmapHeight;
      CircleBitmapMaskFactory circleBitmapMaskFactory1 = circleBitmapMaskFactory;
      float[] valueTmp = valueBuffer;
      BitmapMask bitmapMask = null;
      for (int i = 0; i < sizeTmp; i++) {
         long t = timeBuffer[i];
         if (paintOnlyCurrentTime && t != currentTime) continue;
         if (!Float.isNaN(valueTmp[i])) continue; // only NaN values
         int pixelX = pixelXTmp[i];
         if (pixelX == Integer.MIN_VALUE) continue;
         int pixelY = pixelYTmp[i];
         // The ring is drawn before the circle so the circle sits inside it.
         if (t == currentTime && !displayCurrentTrackOnly) {
            backgroundCircleBitmapMaskFactory.getMask(0).draw(rgbBuffer, bitmapWidth1, bitmapHeight1, pixelX, pixelY, MAP_TRACK_CURRENT_TIME.getColor().getRGB());
         }
         // The mask is fetched once per call, only when a NaN point is found; if the factory has
         // none, nothing more is drawn.
         if (bitmapMask == null) {
            bitmapMask = circleBitmapMaskFactory1.getMask(0);
            if (bitmapMask == null) return;
         }
         if (!displayCurrentTrackOnly || t == currentTime) {
            bitmapMask.draw(rgbBuffer, bitmapWidth1, bitmapHeight1, pixelX, pixelY, rgb);
         }
         // At the current time the larger ring area is reserved, so labels keep clear of the ring
         // as well as the circle.
         markPixelsUsed(pixelX, pixelY, t == currentTime ? backgroundCircleBitmapMaskFactory.getMask(0) : bitmapMask);
      }
   }

   /**
    * Same drawing as the missing-value pass, for the points whose value lies in this class.
    */
   private void paintCircles(final int classIndex, final int[] rgbBuffer, final boolean paintOnlyCurrentTime) {
      int sizeTmp = size;
      int[] pixelXTmp = pixelXBuffer;
      int[] pixelYTmp = pixelYBuffer;
      int bitmapWidth1 = bitmapWidth;
      int bitmapHeight1 = bitmapHeight;
      CircleBitmapMaskFactory circleBitmapMaskFactory1 = circleBitmapMaskFactory;
      float[] valueTmp = valueBuffer;
      float lower = classBreaks.getLowerValue(classIndex);
      float upper = classBreaks.getUpperValue(classIndex);
      int rgb = classBreaks.getRgbColor(classIndex);
      if ((rgb & 0xff000000) == 0) return;
      // With symbol sizes each class uses its own mask index; otherwise all classes share mask 0.
      int sizeClass = classBreaks.isSymbolSizeDefined() ? classIndex : 0;
      BitmapMask bitmapMask = null;
      for (int i = 0; i < sizeTmp; i++) {
         long t = timeBuffer[i];
         if (paintOnlyCurrentTime && t != currentTime) continue;
         float value = valueTmp[i];
         if (Float.isNaN(value)) continue;
         // Classes are half-open: with breaks 0 to 5 and 5 to 10, a value of 5 falls in the second
         // class only.
         if (value < lower || value >= upper) continue;
         if (bitmapMask == null) {
            bitmapMask = circleBitmapMaskFactory1.getMask(sizeClass);
            if (bitmapMask == null) break;
         }
         int pixelX = pixelXTmp[i];
         int pixelY = pixelYTmp[i];
         BitmapMask backgroundBitmapMask = null;
         if (t == currentTime) {
            backgroundBitmapMask = backgroundCircleBitmapMaskFactory.getMask(sizeClass);
            if (!displayCurrentTrackOnly) {
               backgroundBitmapMask.draw(rgbBuffer, bitmapWidth1, bitmapHeight1, pixelX, pixelY, MAP_TRACK_CURRENT_TIME.getColor().getRGB());
            }
         }
         // Equivalent to drawing unless only the current track is shown and this point is not at
         // the current time.
         if (!displayCurrentTrackOnly || (displayCurrentTrackOnly && t == currentTime)) {
            bitmapMask.draw(rgbBuffer, bitmapWidth1, bitmapHeight1, pixelX, pixelY, rgb);
         }
         markPixelsUsed(pixelX, pixelY, backgroundBitmapMask != null ? backgroundBitmapMask : bitmapMask);
      }
   }

   /**
    * The mask origin is its offset from the point to its top-left corner: a point at y 50 with
    * origin 6 and height 12 gives y1 44 and y2 56. Pixels are reserved with the declutterer only
    * when labels exist, and the bounding box grows only when the new extent exceeds it.
    */
   private void markPixelsUsed(final int pixelX, final int pixelY, final BitmapMask bitmapMask) {
      int x1 = pixelX - bitmapMask.getOriginX();
      int y1 = pixelY - bitmapMask.getOriginY();
      int width = bitmapMask.getWidth();
      int height = bitmapMask.getHeight();
      if (declutterer != null && labels != null) declutterer.markPixelsUsed(x1, y1, width, height);
      if (x1 < minPixelX) minPixelX = Math.max(x1, 0);
      int x2 = pixelX + width;
      if (x2 > maxPixelX) maxPixelX = Math.min(x2, bitmapWidth);
      if (y1 < minPixelY) minPixelY = Math.max(y1, 0);
      int y2 = y1 + height;
      if (y2 > maxPixelY) maxPixelY = Math.min(y2, bitmapHeight);
   }

   /**
    * Labels are indexed by joined sample, not by series index, so nothing is drawn unless there is
    * exactly one label per valid sample.
    */
   public void paintLabels(final Graphics2D graphics) {
      if (size == 0) return;
      if (labels == null) return;
      if (labels.length != size) return;
      graphics.setFont(getScaledDefaultFont());
      this.fontMetrics = graphics.getFontMetrics();
      SwingUtils.setDefaultTextRenderingHints(graphics);

      // The per-label caches are reallocated only when the label count changes. Otherwise the
      // measured widths and heights from earlier paints of these labels are reused.
      if (labelPainted.length != labels.length) {
         labelPainted = new boolean[labels.length];
         labelWidths = new int[labels.length];
         labelHeights = new int[labels.length];
         Arrays.fill(labelWidths, -1);
         Arrays.fill(labelHeights, -1);
      }
      // Each label may be placed at most once per paint.
      Arrays.fill(labelPainted, false);
      setDefaultTextRenderingHints(graphics);
      graphics.setFont(getScaledDefaultFont());
      this.fontMetrics = graphics.getFontMetrics();
      // Label painting can run apart from paint, so both caches are brought up to date here in
      // their required order.
      validateBuffers();
      validatePixelsXY();
      // Current-time labels go first so they claim space in the declutterer before the rest. The
      // second pass then covers all points, or, when only the current track is shown, repeats the
      // current time, whose labels are already marked painted.
      paintLabels(graphics, true);
      paintLabels(graphics, this.displayCurrentTrackOnly);
   }

   public boolean isLabelsVisible() {
      return labelsVisible;
   }

   /**
    * Only the flag is stored here; the parent, which must be a BufferedMapBeanx when present, is
    * marked dirty and asked to repaint.
    */
   public void setLabelsVisible(final boolean labelsVisible) {
      this.labelsVisible = labelsVisible;
      final BufferedMapBeanx parent = (BufferedMapBeanx) getParent();
      if (parent == null) return;
      parent.markDirty();
      parent.repaint();
   }

   /**
    * Offsets are tried in the order 0, 0, 1, -1, up to 14, -14, and every label is tried at one
    * offset before any moves on to the next, so as many labels as possible get the lower offsets.
    */
   private void paintLabels(final Graphics2D graphics, final boolean paintOnlyCurrentTime) {
      for (int offsetIndex = 0; offsetIndex < 15; offsetIndex++) {
         paintLabels(graphics, offsetIndex, paintOnlyCurrentTime);
         paintLabels(graphics, -offsetIndex, paintOnlyCurrentTime);
      }
   }

   /**
    * At each offset missing values go first, then classes from the highest index down, so higher
    * classes get first pick of the space.
    */
   private void paintLabels(final Graphics2D graphics, final int offset, final boolean paintOnlyCurrentTime) {
      paintMissingValueLabels(graphics, offset, paintOnlyCurrentTime);
      for (int classIndex = classBreaks.size() - 1; classIndex >= 0; classIndex--)
         paintLabels(graphics, classIndex, offset, paintOnlyCurrentTime);
   }

   private void paintMissingValueLabels(final Graphics2D graphics, final int offsetIndex, final boolean paintOnlyCurrentTime) {
      if ((classBreaks.getMissingValueRgb() & 0xff000000) == 0) return;
      float[] valueTmp = valueBuffer;
      long[] timeTmp = timeBuffer;
      // A current-time label is spaced by the ring width instead of the symbol size, since the
      // ring area is what the circle pass reserved.
      int symbolSize = classBreaks.isSymbolSizeDefined() ? classBreaks.getSymbolSize(0) : 12;
      // The label at the current time is placed beside its ring, which the declutterer reserves.
      int ringSize = backgroundCircleBitmapMaskFactory.getMask(0).getWidth();
      for (int i = 0, sizeTmp = size; i < sizeTmp; i++) {
         long t = timeTmp[i];
         if (paintOnlyCurrentTime && t != currentTime) continue;
         if (!Float.isNaN(valueTmp[i])) continue; // only NaN values
         paintLabel(graphics, offsetIndex, this.fontMetrics, t == currentTime ? ringSize : symbolSize, i);
      }
   }

   /**
    * Uses the same alpha test and half-open range as the circle pass, so a label is tried only for
    * a point whose class is visible.
    */
   private void paintLabels(final Graphics2D graphics, final int classIndex, final int offsetIndex, final boolean paintOnlyCurrentTime) {
      float[] valueTmp = valueBuffer;
      float lower = classBreaks.getLowerValue(classIndex);
      float upper = classBreaks.getUpperValue(classIndex);
      int rgb = classBreaks.getRgbColor(classIndex);
      if ((rgb & 0xff000000) == 0) return;
      int symbolSize = classBreaks.isSymbolSizeDefined() ? classBreaks.getSymbolSize(classIndex) : 12;
      int ringSize = backgroundCircleBitmapMaskFactory.getMask(classBreaks.isSymbolSizeDefined() ? classIndex : 0).getWidth();
      for (int i = 0, sizeTmp = size; i < sizeTmp; i++) {
         long t = timeBuffer[i];
         if (paintOnlyCurrentTime && t != currentTime) continue;
         float value = valueTmp[i];
         if (Float.isNaN(value)) continue;
         if (value < lower || value >= upper) continue;
         paintLabel(graphics, offsetIndex, this.fontMetrics, t == currentTime ? ringSize : symbolSize, i);
      }
   }

   /**
    * Measured sizes are cached until setLabels replaces the labels or the arrays are reallocated.
    * The painted flag keeps the result of LabelPaintUtils, so a label placed at one offset is not
    * tried again at later ones.
    */
   private void paintLabel(final Graphics graphics, final int labelOffset, final FontMetrics fontMetrics, final int symbolSize, final int index) {
      if (labelPainted[index]) return;
      int x = pixelXBuffer[index];
      if (x == Integer.MIN_VALUE) return;
      int y = pixelYBuffer[index];
      if (labelWidths[index] == -1) {
         // Size calculation requires graphics.
         final Rectangle stringBounds = fontMetrics.getStringBounds(labels[index], graphics).getBounds();
         labelWidths[index] = stringBounds.width;
         labelHeights[index] = stringBounds.height;
      }
      // The label of the current-time point gets its own font colour.
      final Color fontColor = timeBuffer[index] == currentTime ? MAP_LABEL_CURRENT_TIME.getColor() : TEXT.getColor();
      Color frameColor = null;
      Color backgroundColor = MAP_LABEL_BACKGROUND.getColor();
      labelPainted[index] = LabelPaintUtils.paint(graphics, x, y, labelOffset, symbolSize, declutterer,
                                                  fontMetrics, labels[index], labelWidths[index], labelHeights[index],
                                                  0, fontColor, backgroundColor, frameColor);
   }

   public Color getLineColor() {
      return lineColor;
   }

   public void setLineColor(final Color lineColor) {
      this.lineColor = lineColor;
   }

   /**
    * Revalidates first, because series can be set yet have no sample that survives the join.
    */
   public boolean hasTrack() {
      if (valueSeries == null) return false;
      validateBuffers();
      return size > 0;
   }

   // Sibling consumers

   public boolean isTemporaryImageRequired() {
      return true;
   }

   /**
    * Must be supplied before the first paint; circles are drawn into this image.
    */
   public void setTemporaryImage(final ImageCache temporaryImage) {
      this.temporaryImage = temporaryImage;
   }

   /**
    * Cached sizes are reset for the new text; the arrays themselves are resized on the next label
    * paint if the count differs.
    */
   public void setLabels(final String[] labels) {
      this.labels = labels;
      Arrays.fill(labelWidths, -1);
      Arrays.fill(labelHeights, -1);
   }

   // Accessors

   public int getValueCount() {
      validateBuffers();
      return size;
   }

   public float getValue(final int index) {
      validateBuffers();
      return valueBuffer[index];
   }

   public double getLat(final int index) {
      validateBuffers();
      return latBuffer[index];
   }

   public double getLon(final int index) {
      validateBuffers();
      return lonBuffer[index];
   }

   public long getTime(final int index) {
      validateBuffers();
      return timeBuffer[index];
   }

   // Utility

   public static boolean hasTrack(final TrackLayer[] trackLayers) {
      for (final TrackLayer trackLayer : trackLayers)
         if (trackLayer.hasTrack()) return true;
      return false;
   }

   /**
    * Sets the field directly, like the instance setter, without a repaint.
    */
   public static void setCurrentTime(final TrackLayer[] trackLayers, final long currentTime) {
      for (final TrackLayer trackLayer : trackLayers)
         trackLayer.currentTime = currentTime;
   }

   public static void clear(final TrackLayer[] trackLayers) {
      for (final TrackLayer trackLayer : trackLayers)
         trackLayer.clear();
   }

   /**
    * Returns the nearest point within 10 pixels, or -1. Click at (0,0): a point at (6,8) has
    * distance 100 and is accepted, one at (8,8) has 128 and is not. On equal distance the later
    * index wins, since only strictly larger distances are skipped. Uses pixels from the last
    * validation without recomputing them.
    */
   public int getPointIndexAt(final int currentX, final int currentY) {
      int maxDistanceSquared = 100;
      int minIndex = -1;
      int minDistance = Integer.MAX_VALUE;
      // The bound also covers pixel buffers not yet grown to a larger size.
      for (int i = 0, iSize = Math.min(size, pixelXBuffer.length); i < iSize; i++) {
         int pixelX = pixelXBuffer[i];
         if (pixelX == Integer.MIN_VALUE) continue;
         int dx = pixelX - currentX;
         int pixelY = pixelYBuffer[i];
         int dy = pixelY - currentY;
         int distance = dx * dx + dy * dy;
         if (distance > maxDistanceSquared) continue; // more than 10 pixels from point
         if (distance > minDistance) continue; // not nearest point
         minDistance = distance;
         minIndex = i;
      }
      return minIndex;
   }

   @Override
   public int getTransparency() {
      // Translucent only when the class breaks say so; otherwise circle pixels are either opaque
      // or absent.
      if (classBreaks != null && classBreaks.getTransparency() == Transparency.TRANSLUCENT) return Transparency.TRANSLUCENT;
      return Transparency.BITMASK;
   }

   /**
    * Icons are drawn for every point in their class, regardless of the current-track setting; NaN
    * values never get one.
    */
   private void paintIcons(final Graphics graphics, final boolean paintOnlyCurrentTime) {

      ClassBreaks classBreaks1 = classBreaks;
      if (!classBreaks1.hasIcons()) return;
      int[] pixelXTmp = pixelXBuffer;
      int[] pixelYTmp = pixelYBuffer;
      float[] valueTmp = valueBuffer;
      long[] timeTmp = timeBuffer;
      long currentTimeTmp = currentTime;
      int sizeTmp = size;

      for (int classIndex = 0, classes = classBreaks1.size(); classIndex < classes; classIndex++) {
         Icon icon = classBreaks1.getIcon(classIndex);
         if (icon == null) continue;
         float lower = classBreaks1.getLowerValue(classIndex);
         float upper = classBreaks1.getUpperValue(classIndex);

         for (int i = 0; i < sizeTmp; i++) {
            long t = timeTmp[i];
            if (paintOnlyCurrentTime && t != currentTimeTmp) continue;
            float value = valueTmp[i];
            if (Float.isNaN(value)) continue;
            if (value < lower || value >= upper) continue;
            // Centred by integer halving: a 16-pixel icon at x 100 starts at 92.
            icon.paintIcon(this, graphics, pixelXTmp[i] - icon.getIconWidth() / 2, pixelYTmp[i] - icon.getIconHeight() / 2);
         }
      }
   }

   /**
    * Takes effect on the next paint; no repaint is requested.
    */
   public void setDisplayCurrentTrackOnly(final Boolean displayCurrentTrackOnly) {
      this.displayCurrentTrackOnly = displayCurrentTrackOnly;
   }
}
