package nl.ixvodex.geomap;
import com.bbn.openmap.Layer;
import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.Icon;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.ArrowBitmapMaskFactory;
import nl.ixvodex.util.BitmapMask;
import nl.ixvodex.util.CircleBitmapMaskFactory;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.ShapeType;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.WindowUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

/**
 * Paints coverage values as circles, lines or arrows coloured by the class breaks. While painting
 * it records the range of plotted values and the pixel bounds its symbols cover.
 */
public class CoverageLayer extends Layer implements LayerPainter,
        Disposable, ShapePainterConsumer, ClassBreaksLayer, LegendLayer, Selectable, LoadableLayer,
        TemporaryImageConsumer, LabelPainter, DecluttererConsumer, ElevationLayer, QuadtreeWaterLevelsLayer,
        Duplicable<CoverageLayer>, MemorySizeProvider {

    private final long identityKey = IdentityKey.next();

    private ClassBreaks classBreaks = null;
    private Icon icon = null;
    private ArrowBitmapMaskFactory arrowBitmapMaskFactory = null;
    private boolean curvedArrowTail = false;
    private boolean flipArrow = true;
    private boolean arrowOverlap = false;
    private boolean showArrowsOnLines = false;
    private int arrowMinimumPixelDistanceBetweenTwoCellCenters = 0;
    private BitmapMask arrowDeclutterCircleMask = null;
    private boolean multipleArrowsPerValue = true;
    private boolean allowColorSmoothingForCircles = false;
    private int circleBorderSize = 0;
    private Color circleBorderColor = PredefinedColor.GRID_DISPLAY_DEFAULT_CIRCLE_BORDER.getColor();
    private CircleBitmapMaskFactory circleBitmapMaskFactory = null;
    private CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = null;
    private byte redGreenBlueAlpha = -1;
    private int redGreenBlueVisibilityThreshold = -1;
    private Color arrowColor = null;
    private final EditableColor editableArrowColor = new EditableColor(0);

    private Coverage directionCoverage = null;

    private Geometry geometry = null;
    private String[] labels = null;
    private int[] uniqueCircleSizes = null;  // each unique circle size in geometry
    private int[] circleIndices = null; // index of symbol-size for each cell in geometry

    private int bitmapHeight = 0;
    private int bitmapWidth = 0;

    /**
     * The bounds start inverted, so the first symbol marked sets them. After that they only grow,
     * clamped to the bitmap.
     */
    private int minPixelX = Integer.MAX_VALUE;
    private int maxPixelX = Integer.MIN_VALUE;
    private int minPixelY = Integer.MAX_VALUE;
    private int maxPixelY = Integer.MIN_VALUE;

    private boolean hasArrows = false;
    private boolean anyPolygonMissing = false;
    private Projection projection = null;
    private ShapePainter shapePainter = null;

    private boolean highlightedCellDirty = false;
    private boolean toolTipVisible = false;
    private Declutterer declutterer = null;  // only used when labels are painted
	/**
	 * The range starts inverted and widens with every non-NaN value met while painting, in any
	 * class. A NaN never changes it, because comparisons with NaN are false.
	 */
	private float plottedMinValue = Float.POSITIVE_INFINITY;
	private float plottedMaxValue = Float.NEGATIVE_INFINITY;

    /*
     * Gets an arrow bitmap for the cell from the ArrowBitmapMaskFactory, either from the value and
     * direction buffers or from the U/V buffers. Returns null when the value is missing or outside the class break.
     */
    private BitmapMask getArrowMask(int cellIndex, int windowContourSymbolSize, float classBreakLowerValue, float classBreakUpperValue, Buffers buffers) {
    	// Returns null for every cell while no arrow factory is set.
    	ArrowBitmapMaskFactory arrowBitmapMaskFactory = this.arrowBitmapMaskFactory;
    	if (arrowBitmapMaskFactory == null) {
    		return null;
        } else if (directionCoverage != null) {
			float value = buffers.valueBuffer[cellIndex];
			if (value < plottedMinValue)  plottedMinValue = value;
			if (value > plottedMaxValue)  plottedMaxValue = value;
			// The class range is half-open: a value equal to the upper bound belongs to the next
			// class. A NaN passes this test, because its comparisons are false, so the next check
			// is what drops it.
			if (value < classBreakLowerValue || value >= classBreakUpperValue)  return null;
			else if (Float.isNaN(value))  return null;
			else {
				// Turns the direction into the angle passed to the factory. For example, direction
				// 30 gives 60, or 240 when flipArrow is set.
				float angle = (90 - buffers.directionBuffer[cellIndex]);
				if (flipArrow)
					angle += 180.0F;
				return arrowBitmapMaskFactory.getMask(windowContourSymbolSize, MathUtils.round(angle));
			}
		} else { // calc angle # from U/V, calc value from U/V
			float u = buffers.uBuffer[cellIndex];
			float v = buffers.vBuffer[cellIndex];
			// The magnitude is NaN when u or v is NaN. For example, u = 3 and v = 4 give 5.
			float value = (float)Math.sqrt(u*u + v*v);
			if (Float.isNaN(value))  return null;
			// The plotted range is widened before the class test, so it covers values of every
			// class, not only this one.
			if (value < plottedMinValue)  plottedMinValue = value;
			if (value > plottedMaxValue)  plottedMaxValue = value;
			if (value < classBreakLowerValue || value >= classBreakUpperValue) {
				return null;
			} else {
				float angle = (float)Math.toDegrees(MathUtils.atan2(v, u));
				if (flipArrow)
					angle += 180.0F;
				return arrowBitmapMaskFactory.getMask(windowContourSymbolSize, MathUtils.round(angle));
			}
    	}
    }


    /**
     * Same as the U/V branch of getArrowMask, but reads the per-pixel U/V buffers indexed by
     * cellIndex.
     */
    private BitmapMask getArrowMaskForSubgridVelocity(int cellIndex, int windowContourSymbolSize, float classBreakLowerValue, float classBreakUpperValue, Buffers buffers) {
        ArrowBitmapMaskFactory arrowBitmapMaskFactory = this.arrowBitmapMaskFactory;
        if (arrowBitmapMaskFactory == null) {
            return null;
        } else { // calc angle # from U/V, calc value from U/V
            float u = buffers.pixelUBuffer[cellIndex];
            float v = buffers.pixelVBuffer[cellIndex];
            float value = (float)Math.sqrt(u*u + v*v);
            if (Float.isNaN(value))  return null;
            if (value < plottedMinValue)  plottedMinValue = value;
            if (value > plottedMaxValue)  plottedMaxValue = value;
            if (value < classBreakLowerValue || value >= classBreakUpperValue) {
                return null;
            } else {
                float angle = (float)Math.toDegrees(MathUtils.atan2(v, u));
                if (flipArrow)
                    angle += 180.0F;
                return arrowBitmapMaskFactory.getMask(windowContourSymbolSize, MathUtils.round(angle));
            }
        }
    }

    /**
     * Requires a layer without arrows and anyPolygonMissing set. The mask factory is built lazily
     * because setClassBreaks discards it.
     */
    private void paintCircles(int[] pixels, Buffers buffers) { assert !hasArrows;
        assert anyPolygonMissing;

        if(circleBitmapMaskFactory == null) {
            initCircleBitmapMaskFactory();
        }

        // Missing-value circles are drawn first, so class circles overlapping them end up on top.
        paintMissingValueCircles(pixels, buffers);

        int classSize = classBreaks.size();

        for(int b = 0; b < classSize; b++) {
            paintCircles(pixels, b, buffers);
        }
    }

    private void paintLines(Graphics2D windowGraphics, Buffers buffers) {

        paintMissingValueLines(windowGraphics, buffers);

        int classSize = classBreaks.size();
        for(int b = 0; b < classSize; b++) {
            paintLines(b, windowGraphics, buffers);
        }
    }

    // arrow layer => never paint any missing arrows
    // -> use classBreak: missing value color
    private void paintMissingValueCircles(int[] pixels, Buffers buffers) { assert !hasArrows;
        assert anyPolygonMissing;

        int missingValueColor = classBreaks.getMissingValueRgb();

        // An alpha of zero means the missing-value colour is fully transparent, so nothing is
        // drawn.
        if((missingValueColor & 0xff000000) == 0)
            return;

        BitmapMask previousCircle = null;
        BitmapMask previousBackground = null;
        EditableGeoMultiPoint boundsCenter = getTempGeoMultiPoint();

        int cellSymbolSize = 0;

        Geometry geometry = this.geometry;

        int[] cellCenterPixelX = buffers.cellCenterPixelX;
        int[] cellCenterPixelY = buffers.cellCenterPixelY;

        int[] cellCircleSizes = circleIndices;
        CircleBitmapMaskFactory circleBitmapMaskFactory = this.circleBitmapMaskFactory;
        CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = this.backGroundCircleBitmapMaskFactory;

        int bitmapWidth = this.bitmapWidth;
        int bitmapHeight = this.bitmapHeight;

        int circleBorderColor = this.circleBorderColor == null ? 0x0 : this.circleBorderColor.getRGB();

        int cellCount = geometry.size();

        for(int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            // Only cells whose polygon or line has at most one point get a circle. Longer shapes
            // are painted elsewhere.
            if (geometry.getType().hasPolygons() && geometry.getPolygon(cellIndex, boundsCenter).size() > 1)
                continue;
            if (geometry.getType().hasLines() && geometry.getLine(cellIndex).size() > 1)
            	continue;

            float value = getValue(cellIndex, 0f, buffers);

            // Only NaN cells are painted here.
            if(!Float.isNaN(value))
                continue;

            int pixel_x = cellCenterPixelX[cellIndex];
            // Integer.MIN_VALUE marks a cell centre without a pixel position.
            if(pixel_x == Integer.MIN_VALUE)
                continue;

            int pixel_y = cellCenterPixelY[cellIndex];

            // circleIndices holds a mask index per cell and is used only when it has exactly one
            // entry per cell. Otherwise index 0 stays in use.
            if(cellCircleSizes != null && cellCircleSizes.length == cellCount) {
                cellSymbolSize = cellCircleSizes[cellIndex];
            }

            BitmapMask currentCircle = previousCircle;
            BitmapMask currentBackground = previousBackground;

            // Without per-cell sizes every cell uses the same mask, so the masks of the previous
            // cell are reused.
            if(previousCircle == null || cellCircleSizes != null) {
                currentCircle = circleBitmapMaskFactory.getMask(cellSymbolSize);
                currentBackground = backGroundCircleBitmapMaskFactory == null ? null : backGroundCircleBitmapMaskFactory.getMask(cellSymbolSize);
            }

            previousCircle = currentCircle;
            previousBackground = currentBackground;

            // The background mask is larger by twice the border size, so drawing it first leaves a
            // ring of border colour around the circle.
            if(currentBackground != null) // draw background circle border
                currentBackground.draw(pixels, bitmapWidth, bitmapHeight, pixel_x, pixel_y, circleBorderColor);

            currentCircle.draw(pixels, bitmapWidth, bitmapHeight, pixel_x, pixel_y, missingValueColor);

            // The background, when present, is the larger mask, so it decides the area reserved.
            markPixelsUsed(pixel_x, pixel_y, currentBackground != null ? currentBackground : currentCircle);
        }
    }

    private void paintMissingValueLines(Graphics2D windowGraphics, Buffers buffers) {

        Geometry geometry = this.geometry;
        ShapePainter shapePainter = this.shapePainter;

    	assert geometry.getType().hasLines();

        shapePainter.resetColor();

        // Transparent missing-value colour: no lines are drawn.
        int missingValueRGB = classBreaks.getMissingValueRgb();

        if((missingValueRGB & 0xff000000) == 0)
            return;

        int missingLineRGB = classBreaks.getMissingValueRgb();
        // Missing-value lines use the stroke width of the first class.
        windowGraphics.setStroke(new BasicStroke(classBreaks.getSymbolSize(0)));

            float[] valueBuffer = buffers.valueBuffer;
            int cellCount = geometry.size();
            // Unlike the circle painters, this does not skip lines that are probably off-screen.
            for(int startCellIndex = 0; startCellIndex < cellCount; startCellIndex++) {
                if (!Float.isNaN(valueBuffer[startCellIndex]))
                    continue;

                shapePainter.paintShape(windowGraphics,
                        null,
                        this,
                        geometry.getLine(startCellIndex),
                        ShapeType.LINE,
                        missingLineRGB,
                        0,
                        null,
                        10,
                        0,
                        0);
            }

    }

    private void paintCircles(int[] pixels, int classIndex, Buffers buffers) {

        assert !hasArrows;
        assert anyPolygonMissing;

        final float lowerValue = classBreaks.getLowerValue(classIndex);
        final float upperValue = classBreaks.getUpperValue(classIndex);
        final int lowerRGB = classBreaks.getRgbColor(classIndex);
        // Classes with a fully transparent colour are skipped entirely.
        if ((lowerRGB & 0xff000000) == 0)
            return;

        // The value passed to getMask is an index into the factory's size array. It is the class
        // index when the class breaks define symbol sizes, and 0 for the single default size.
        int paintCircleSize = classBreaks.isSymbolSizeDefined() ? classIndex : 0;

        BitmapMask previousMask = null;
        BitmapMask previousBackground = null;
        EditableGeoMultiPoint boundsCenter = getTempGeoMultiPoint();

        Geometry geometry = this.geometry;

        int[] cellCenterPixelX = buffers.cellCenterPixelX;
        int[] cellCenterPixelY = buffers.cellCenterPixelY;

        int[] cellCircleSizes = circleIndices;
        CircleBitmapMaskFactory circleBitmapMaskFactory = this.circleBitmapMaskFactory;
        CircleBitmapMaskFactory backGroundCircleBitmapMaskFactory = this.backGroundCircleBitmapMaskFactory;

        int bitmapWidth = this.bitmapWidth;
        int bitmapHeight = this.bitmapHeight;

        int circleBorderRgb = circleBorderColor == null ? 0x0 : circleBorderColor.getRGB();

        // Works on local copies and writes them back after the loop.
        float plotMinValue = plottedMinValue;
        float plotMaxValue = plottedMaxValue;
        // Smoothing needs both the layer switch and the class's own flag. The colour then comes
        // from the value itself instead of the class colour.
        boolean colorSmoothing = allowColorSmoothingForCircles && classBreaks.isColorSmoothingEnabled(classIndex);

        int cellCount = geometry.size();

        for(int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
			if (	  geometry.getType().hasPolygons() && geometry.getPolygon(cellIndex, boundsCenter).size() > 1
				||    geometry.getType().hasLines() && geometry.getLine(cellIndex).size() > 1)
                continue;

            float value = getValue(cellIndex, 0f, buffers);

            if(Float.isNaN(value))
                continue;

            int pixel_x = cellCenterPixelX[cellIndex];
            if(pixel_x == Integer.MIN_VALUE)
                continue;

            int pixel_y = cellCenterPixelY[cellIndex];
            if(pixel_y == Integer.MIN_VALUE)
                continue;

            if(value < plotMinValue)
                plotMinValue = value;

            if(value > plotMaxValue)
                plotMaxValue = value;

            // The range was widened before this test, so values of other classes count too.
            if(value < lowerValue || value >= upperValue)
                continue;

            if (cellCircleSizes != null && cellCircleSizes.length == cellCount) {
                paintCircleSize = cellCircleSizes[cellIndex];
            }

            BitmapMask currentMask = previousMask;
            BitmapMask currentBackground = previousBackground;

            if(previousMask == null || cellCircleSizes != null) {
                currentMask = circleBitmapMaskFactory.getMask(paintCircleSize);
                currentBackground = backGroundCircleBitmapMaskFactory == null ? null : backGroundCircleBitmapMaskFactory.getMask(paintCircleSize);
            }

            previousMask = currentMask;
            previousBackground = currentBackground;

            if(currentBackground != null) // draw background circle border
                currentBackground.draw(pixels, bitmapWidth, bitmapHeight, pixel_x, pixel_y, circleBorderRgb);

            int color = colorSmoothing ? classBreaks.getRgbColor(value) : lowerRGB;
            currentMask.draw(pixels, bitmapWidth, bitmapHeight, pixel_x, pixel_y, color);

            markPixelsUsed(pixel_x, pixel_y, currentBackground != null ? currentBackground : currentMask);
        }

        this.plottedMinValue = plotMinValue;
        this.plottedMaxValue = plotMaxValue;
    }

    /**
     * Reserves the symbol area for the declutterer, only when labels are painted, and grows the
     * used pixel bounds.
     */
    private void markPixelsUsed(int pixel_x, int pixel_y, BitmapMask bitmapMask) {
        // reserve the symbol area for the declutterer and grow the used pixel bounds
        int left = pixel_x - bitmapMask.getOriginX();
        int bottom = pixel_y - bitmapMask.getOriginY();
        int symbolSize = bitmapMask.getWidth();
        int symbolHeight = bitmapMask.getHeight();

        if(declutterer != null && labels != null) {
            declutterer.markPixelsUsed(left, bottom, symbolSize, symbolHeight);
        }

        // Bounds are clamped to 0 and to the bitmap size minus one.
        int temp = left;
        if(temp < minPixelX)
            minPixelX = Math.max(temp, 0);

        temp = pixel_x + symbolSize;
        if(temp > maxPixelX)
            maxPixelX = Math.min(temp, bitmapWidth - 1);

        temp = bottom;
        if(temp < minPixelY)
            minPixelY = Math.max(temp, 0);

        temp = bottom + symbolHeight;
        if(temp > maxPixelY)
            maxPixelY = Math.min(temp, bitmapHeight - 1);
    }

    /**
     * Grows the used pixel bounds to include the first size points of the arrays.
     */
    private void markPixelsUsed(int[] pixels_x, int[] pixels_y, int size) {

        int temp = IntArrayUtils.min(pixels_x, 0, size, -1);
        if(temp < minPixelX)
            minPixelX = Math.max(temp, 0);

        temp = IntArrayUtils.max(pixels_x, 0, size);
        if(temp > maxPixelX)
            maxPixelX = Math.min(temp, bitmapWidth - 1);

        temp = IntArrayUtils.min(pixels_y, 0, size, -1);
        if(temp < minPixelY)
            minPixelY = Math.max(temp, 0);

        temp = IntArrayUtils.max(pixels_y, 0, size);
        if(temp > maxPixelY)
            maxPixelY = Math.min(temp, bitmapHeight - 1);
    }

    private void paintLines(int classIndex, Graphics2D windowGraphics, Buffers buffers) {
        assert geometry.getType().hasLines();
        final float lowerValue = classBreaks.getLowerValue(classIndex);
        final float upperValue = classBreaks.getUpperValue(classIndex);
        // Classes with a fully transparent colour are skipped.
        if ((classBreaks.getRgbColor(classIndex) & 0xff000000) == 0)
            return;

        ShapePainter shapePainter = this.shapePainter;
        shapePainter.resetColor();

        int lineRGB = classBreaks.getRgbColor(classIndex);
        int symbolWidth = classBreaks.getSymbolSize(classIndex);
        windowGraphics.setStroke(new BasicStroke(symbolWidth));

        float plotMinValue = plottedMinValue;
        float plotMaxValue = plottedMaxValue;

        int cellCount = geometry.size();
            for(int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                float value = buffers.valueBuffer[cellIndex];
                if(Float.isNaN(value))
                    continue;

				GeoMultiPoint line = geometry.getLine(cellIndex);

				// Lines that are probably not visible are skipped before the range update, so the
				// plotted range only reflects visible lines.
				if (!shapePainter.getProjectionAccelerator().isShapeProbablyVisible(line))
                    continue;

                if(value < plotMinValue)
                    plotMinValue = value;

                if(value > plotMaxValue)
                    plotMaxValue = value;

                if(value < lowerValue || value >= upperValue)
                    continue;

				// Flow arrows point against the line for negative values. The arrow size is the
				// line width plus 5.
				if (showArrowsOnLines) {
					shapePainter.paintFlowLine(windowGraphics,
							null,
							this,
							line,
							lineRGB,
							lineRGB,
							symbolWidth + 5,
							value < 0);
				} else
					shapePainter.paintShape(windowGraphics,
							null,
							this,
							line,
							ShapeType.LINE,
							lineRGB,
							0,
							null,
							10,
							0,
							0);
            }

        this.plottedMinValue = plotMinValue;
        this.plottedMaxValue = plotMaxValue;

    }

    public void setToolTipVisible(boolean visible) {
        toolTipVisible = visible;
    }

    /**
     * Side effect: the existing Buffers get their pixel to cell index map and cell center distances
	 * marked dirty and their contours cleared, forcing a rebuild of them.
     * The icon is invalidated.
     */
    public void setClassBreaks(ClassBreaks classBreaks) {
        // Must run on the event dispatch thread once the layer is inside a window.
        assert WindowUtils.getContainingWindow(this) == null || ThreadUtils.isEventDispatchThread();

        // Compares by identity: an equal but different instance still invalidates everything
        // below.
        if (this.classBreaks == classBreaks)
            return;

        icon = null;
        this.classBreaks = classBreaks;

        // Circle sizes may come from the new class breaks, so both factories are rebuilt on the
        // next paint.
        circleBitmapMaskFactory = null;
        backGroundCircleBitmapMaskFactory = null;

        // Buffers are shared under the identity key of the first layer and exist only while the
        // layer has a parent. A null resource is allowed here; it is simply not closed.
        try (Buffers buffers = this.getParent() == null ? null : Buffers.getExisting(getFirstLayer().identityKey)) {
            if (buffers != null) {
                buffers.pixelToCellIndexMapDirty = true;
                buffers.pixelCellCenterDistancesDirty = true;
				buffers.contours = null;
			}
        }

        // The highlighted cell is recomputed on the next paint.
        highlightedCellDirty = true;
    }

    public void setAllowColorSmoothingForCircles(boolean allowColorSmoothingForCircles) {
        this.allowColorSmoothingForCircles = allowColorSmoothingForCircles;
    }

    public void setRedGreenBlueAlpha(byte redGreenBlueAlpha) {
        this.redGreenBlueAlpha = redGreenBlueAlpha;
    }

    public void setRedGreenBlueVisibilityThreshold(int redGreenBlueVisibilityThreshold) {
        this.redGreenBlueVisibilityThreshold = redGreenBlueVisibilityThreshold;
    }

    @Override
    public ClassBreaks getClassBreaks() {
        return classBreaks;
    }

    private void initCircleBitmapMaskFactory() {

        // Without per-cell or class symbol sizes, a single 12-pixel circle is used. A border adds
        // twice its size, so border 3 gives 18.
        if(uniqueCircleSizes == null && (classBreaks == null || !classBreaks.isSymbolSizeDefined())) {
            circleBitmapMaskFactory = new CircleBitmapMaskFactory(new int[] { 12 });
            backGroundCircleBitmapMaskFactory = circleBorderSize == 0 ? null : new CircleBitmapMaskFactory(new int[] { 12 + circleBorderSize * 2 });
        } else {
            // Per-cell unique sizes take precedence over the class symbol sizes.
            int[] cellCircleSizes = uniqueCircleSizes == null ? classBreaks.getSymbolSizes() : uniqueCircleSizes;
            circleBitmapMaskFactory = new CircleBitmapMaskFactory(cellCircleSizes);
            if(circleBorderSize == 0) {
                backGroundCircleBitmapMaskFactory = null;
            } else {
                assert cellCircleSizes != null;
                // Copied so that adding the border does not change the source size array.
                int[] backGroundCircleSizes = Clasz.ints.copyOfArray(cellCircleSizes);
                IntArrayUtils.increment(backGroundCircleSizes, circleBorderSize * 2);
                backGroundCircleBitmapMaskFactory = new CircleBitmapMaskFactory(backGroundCircleSizes);
            }
        }
    }

    public void setArrowBitmapMaskFactory(ArrowBitmapMaskFactory arrowBitmapMaskFactory) {
        this.arrowBitmapMaskFactory = arrowBitmapMaskFactory;
    }

    public void setCurvedArrowTail(boolean curvedArrowTail) {
        this.curvedArrowTail = curvedArrowTail;
    }

    public void setFlipArrow(boolean flipArrow) {
        this.flipArrow = flipArrow;
    }

    public void setMultipleArrowsPerValue(boolean multipleArrowsPerValue) {
        this.multipleArrowsPerValue = multipleArrowsPerValue;
    }

    public void setArrowOverlap(boolean arrowOverlap) {
        this.arrowOverlap = arrowOverlap;
    }

    public void setShowArrowsOnLines(boolean showArrowsOnLines) {
        this.showArrowsOnLines = showArrowsOnLines;
    }

    public void setArrowMinimumPixelDistanceBetweenTwoCellCenters(int arrowMinimumPixelDistanceBetweenTwoCellCenters) {
        this.arrowMinimumPixelDistanceBetweenTwoCellCenters = arrowMinimumPixelDistanceBetweenTwoCellCenters;

        // The declutter mask depends on the minimum distance, so it is rebuilt. Buffers under this
        // layer's own key have their declutter centres marked for recomputation.
        this.arrowDeclutterCircleMask = null;

        try (Buffers buffers = Buffers.getExisting(identityKey)) {
            if (buffers != null)
                buffers.arrowDeclutterCellCenterPixelsDirty = true;
        }
    }

    public void setArrowColor(Color arrowColor) {
        this.arrowColor = arrowColor;
        // A null colour keeps the previous RGB in editableArrowColor.
        if (arrowColor != null) {
            editableArrowColor.setRGB(arrowColor.getRGB());
        }
    }

    public void setCircleBorderSize(int circleBorderSize) {
        this.circleBorderSize = circleBorderSize;
        this.backGroundCircleBitmapMaskFactory = null;
    }

    public void setCircleBorderColor(Color circleBorderColor) {
        this.circleBorderColor = circleBorderColor;
    }

	public int getCellIndexAtXY(double x, double y) {
		// Projects the map coordinates to a pixel and looks up the cell there.
		Point point = projection.forward(x, y);
		return getCellIndexAtXY(point.x, point.y);
	}

}
