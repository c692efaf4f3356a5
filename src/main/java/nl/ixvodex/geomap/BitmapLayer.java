/*
 * Shows a georeferenced image as an OpenMap layer. Sources and settings come from setProperties,
 * which reads the file, datum and scale limits, and optionally from stream factories given earlier
 * through initResources. The image and its world file are loaded on the first paint that passes
 * the scale and size checks. Each paint measures how many datum units one screen pixel covers at
 * the view centre. It then maps the visible screen area to a rectangle of image pixels around an
 * anchor point that is on screen. projectionChanged must have run before paint, because paint
 * reads the stored projection.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.ImageUtils;
import nl.ixvodex.util.InputStreamFactory;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BitmapLayer extends Layer implements LayerPainter, StaticLayer, Duplicable<BitmapLayer>, LegendLayer, Selectable, MemorySizeProvider
{
	public static final Clasz<BitmapLayer> clasz = Clasz.get(BitmapLayer.class);
	private static final Logger log = LogManager.getLogger();
	private final ImageIcon icon = IconUtils.getIcon(LayerPanel.class, "icons", "bitmap_layer.gif");

	private Projection projection = null;
	private String prefix = null;
	private Properties properties = null;
	private GeoDatum geoDatum = null;
	private File bitMapFile = null;
	private int bitMapWidth = 0;
	private int bitMapHeight = 0;
	/**
	 * Size of one image pixel in geoDatum units, read from the world file; the height is stored as
	 * a positive number.
	 */
	private double originalPixelWidth = 0.0;
	private double originalPixelHeight = 0.0;

	private GeoPoint bitMapUpperLeft = null;
	private GeoPoint bitMapLowerRight = null;
	private GeoPoint bitMapCenter = null;
	/**
	 * geoDatum units covered by one screen pixel near the view centre, recomputed on every paint.
	 */
	private double visibleBitmapPixelWidth = 0.0;
	private double visibleBitmapPixelHeight = 0.0;
	/**
	 * Null until the first successful load; a duplicate shares this same image object.
	 */
	private BufferedImage completeBitMap = null;

	/**
	 * Both limits are reciprocals of the configured values, matching scale, which is the
	 * reciprocal of the projection scale.
	 */
	private double minScale = Double.NEGATIVE_INFINITY;
	private double maxScale = Double.POSITIVE_INFINITY;
	private double scale = 1.0;
	private LayerGroup group = null;

	private InputStreamFactory bitmapInputStreamFactory = null;
	private InputStreamFactory worldFileInputStreamFactory = null;
	private String bitmapExt = null;

	@Override
	public void projectionChanged(ProjectionEvent projectionEvent)
	{
		projection = projectionEvent.getProjection();
		// Stored as a reciprocal so it can be compared directly with minScale and maxScale.
		scale = 1.0 / projection.getScale();
	}

	@Override
	public void paint(Graphics2D graphics2D, boolean paintFill, boolean paintLine)
	{
		if(!paintFill) return;
		// Because all three values are reciprocals, the layer is drawn when the maxScale property
		// is at most the projection scale and the minScale property is at least it; a projection
		// scale of 25000 passes with properties 10000 and 50000.
		if (!(minScale <= scale && scale <= maxScale)) return;
		// Views smaller than 4 pixels in either direction are not drawn.
		if (projection.getWidth() < 4 || projection.getHeight() < 4) return;
		if (completeBitMap == null)
		{
			try
			{
				// The image is read first because readWorldFile needs bitMapWidth and bitMapHeight
				// to place the corners.
				readCompleteBitMap();
				readWorldFile();
			}
			catch (IOException | RuntimeException exception)
			{
				// Resetting to null makes the next paint retry the whole load, including a
				// world-file failure after the image was read.
				completeBitMap = null;
				throw new RuntimeException(exception);
			}
		}
		if(bitMapUpperLeft == null) return; // Should have been set by now
		calculatePixelWidthAndHeight();
		// Screen pixels per image pixel. With 10-unit image pixels and 5-unit screen pixels this
		// is 2, so each image pixel is drawn 2 screen pixels wide.
		final double scaleX = this.originalPixelWidth / this.visibleBitmapPixelWidth;
		final double scaleY = this.originalPixelHeight / this.visibleBitmapPixelHeight;
		final GeoPoint centerPoint;
		// The anchor must lie on screen; the image centre is used when visible, otherwise the
		// projection centre converted to geoDatum.
		if (this.isVisible(bitMapCenter.getLatitude(), bitMapCenter.getLongitude()))
		{
			centerPoint = bitMapCenter;
		}
		else
		{
			// projection center is always visible
			LatLonPoint projectionCenter = projection.getCenter();
			centerPoint = geoDatum.createLatLongZ(projectionCenter.getLatitude(), projectionCenter.getLongitude(), 0);
		}
		// The anchor's column and row in the image; rows count downward from the upper-left
		// corner, hence the reversed y difference.
		final int centerPointX = (int) ((centerPoint.getX() - this.bitMapUpperLeft.getX()) / this.originalPixelWidth);
		final int centerPointY = (int) ((this.bitMapUpperLeft.getY() - centerPoint.getY()) / this.originalPixelHeight);
		final Point screenCenterPoint = this.projection.forward(centerPoint.getLatitude(), centerPoint.getLongitude());
		// minX..maxY are image pixels, while dstx1..dsty2 are screen pixels; drawImage takes
		// destination corners first and source corners second.
		int minX = (int) Math.floor(centerPointX - screenCenterPoint.getX() / scaleX);
		// Screen distances divided by the scale give image pixels; an anchor in column 500 shown
		// at screen x 300 with scaleX 2 gives minX 500 - 150 = 350.
		int minY = (int) Math.floor(centerPointY - screenCenterPoint.getY() / scaleY);
		int maxX = (int) (centerPointX + (projection.getWidth() - screenCenterPoint.getX()) / scaleX);
		int maxY = (int) (centerPointY + (projection.getHeight() - screenCenterPoint.getY()) / scaleY);
		// The image lies wholly outside the view, so nothing is drawn.
		if (minX >= this.bitMapWidth) return;
		if (minY >= this.bitMapHeight) return;
		if (maxX < 0) return;
		if (maxY < 0) return;
		int dstx1 = 0;
		if (minX < 0)
		{
			// Part of the view lies left of the image, so drawing starts further right; minX -10
			// with scaleX 2 gives dstx1 20.
			dstx1 = (int) (-minX * scaleX);
			minX = 0;
		}
		int dsty1 = 0;
		if (minY < 0)
		{
			dsty1 = (int) (-minY * scaleY);
			minY = 0;
		}
		// Clamp to the last image pixel; maxX and maxY are inclusive.
		if (maxX >= this.bitMapWidth) maxX = this.bitMapWidth - 1;
		if (maxY >= this.bitMapHeight) maxY = this.bitMapHeight - 1;
		// maxX is inclusive, so the width is maxX + 1 - minX pixels, and drawImage gets maxX + 1
		// as its exclusive source end.
		final int dstx2 = (int) (dstx1 + (maxX + 1 - minX) * scaleX);
		final int dsty2 = (int) (dsty1 + (maxY + 1 - minY) * scaleY);

		graphics2D.drawImage(this.completeBitMap, dstx1, dsty1, dstx2, dsty2, minX, minY, maxX + 1, maxY + 1, this);
	}

	private boolean isVisible(double lat, double lon)
	{
		// Visible means inside the half-open screen rectangle [0, width) x [0, height).
		Point screenPoint = projection.forward(lat, lon);
		if (screenPoint.getX() < 0.0) return false;
		if (screenPoint.getY() < 0.0) return false;
		if (screenPoint.getX() >= projection.getWidth()) return false;
		if (screenPoint.getY() >= projection.getHeight()) return false;
		return true;
	}

	/**
	 * Projects the view centre and a point 100 pixels right and down, and divides the datum
	 * distance by 100 to get units per screen pixel in each direction.
	 */
	private void calculatePixelWidthAndHeight()
	{
		final Point centerPoint = this.projection.forward(this.projection.getCenter());
		final int centerX = (int) centerPoint.getX();
		final int centerY = (int) centerPoint.getY();
		final LatLonPoint latLonPoint1 = this.projection.inverse(centerX, centerY);
		final LatLonPoint latLonPoint2 = this.projection.inverse(centerX + 100, centerY + 100);
		final GeoPoint point1 = geoDatum.createLatLongZ(latLonPoint1.getLatitude(), latLonPoint1.getLongitude(), 0);
		final GeoPoint point2 = geoDatum.createLatLongZ(latLonPoint2.getLatitude(), latLonPoint2.getLongitude(), 0);
		this.visibleBitmapPixelWidth = Math.abs(point2.getX() - point1.getX()) / 100;
		this.visibleBitmapPixelHeight = Math.abs(point2.getY() - point1.getY()) / 100;
	}

	@Override
	public void setProperties(String string, Properties properties)
	{
		super.setProperties(string, properties);
		prefix = string;
		this.properties = ObjectUtils.unsafe(properties);
		final String fileName = properties.getProperty(string + ".file");
		if (fileName == null)
		{
			if (bitmapInputStreamFactory == null)
			{
				throw new RuntimeException("Can not find openmap property:" + string + ".file");
			}
		}
		if (fileName != null)
		{
			bitMapFile = new File(fileName);
			// When a file is configured, its extension replaces any bitmapExt given to
			// initResources.
			bitmapExt = FileUtils.getFileExt(bitMapFile);
		}
		final String datumName = properties.getProperty(string + ".geoDatum");
		if (datumName == null)
		{
			throw new RuntimeException("Can not find openmap property:" + string + ".geoDatum");
		}
		geoDatum = GeoDatum.get(datumName);
		if (geoDatum == null)
		{
			throw new RuntimeException("Can not find " + datumName + " specified by property " + string + ".geoDatum");
		}
		final String minScaleString = properties.getProperty(string + ".minScale", null);
		if (minScaleString != null)
		{
			minScale = 1.0 / Double.parseDouble(minScaleString);
		}
		final String maxScaleString = properties.getProperty(string + ".maxScale", null);
		if (maxScaleString != null)
		{
			maxScale = 1.0 / Double.parseDouble(maxScaleString);
		}
	}

	private void readCompleteBitMap() throws IOException
	{
		// Only extensions known to getJaiFormatId are accepted; the whole source is read into
		// memory before ImageIO decodes it.
		if (getJaiFormatId(bitmapExt)==null) throw new IOException("Unsupported bitmap format "+bitMapFile);
		final byte[] bytes;
		if (bitmapInputStreamFactory == null)
		{
			bytes = FileUtils.readBytes(bitMapFile);
		}
		else
		{
			try (InputStream inputStream = bitmapInputStreamFactory.createInputStream())
			{
				bytes = IOUtils.readBytes(inputStream);
			}
		}
		completeBitMap = ImageUtils.toBufferedImage(ImageIO.read(new ByteArrayInputStream(bytes)));
		bitMapWidth = completeBitMap.getWidth();
		bitMapHeight = completeBitMap.getHeight();
	}

	private static String getJaiFormatId(String ext)
	{
		// Extensions are matched case-insensitively; the returned id is only checked against null
		// here.
		if (ext.equalsIgnoreCase("tif")) return "tiff";
		if (ext.equalsIgnoreCase("gif")) return "gif";
		if (ext.equalsIgnoreCase("bmp")) return "bmp";
		if (ext.equalsIgnoreCase("png")) return "png";
		if (ext.equalsIgnoreCase("jpg")) return "jpeg";
		return null;
	}

	private void readWorldFile() throws IOException
	{
		final String[] allLines;
		if (bitmapInputStreamFactory == null)
		{
			// The world file is the image file with the extension mapped by getWorldFileExt;
			// without a file, the world stream factory supplies it.
			String worldFileExt = getWorldFileExt(FileUtils.getFileExt(bitMapFile));
			assert worldFileExt != null;
			final File worldFile = FileUtils.getFileWithOtherExtension(bitMapFile, worldFileExt);
			if (!worldFile.exists()) throw new RuntimeException("Can not find:" + worldFile);
			allLines = FileUtils.readAllLines(worldFile);
		}
		else
		{
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(worldFileInputStreamFactory.createInputStream())))
			{
				allLines = IOUtils.readAllLines(bufferedReader);
			}
		}
		final String[] texts;
		// A single-line world file holds its six values separated by spaces; otherwise each line
		// holds one value.
		if (allLines.length == 1)
		{
			texts = TextUtils.split(allLines[0], ' ', '\"');
		}
		else
		{
			texts = allLines;
		}
		this.originalPixelWidth = Double.parseDouble(texts[0]);
		// Negated so that the usual negative y pixel size of a north-up world file becomes a
		// positive height.
		this.originalPixelHeight = -Double.parseDouble(texts[3]);
		final double x = Double.parseDouble(texts[4]);
		final double y = Double.parseDouble(texts[5]);
		bitMapUpperLeft = geoDatum.createXYZ(x, y, 0.0);
		// Example: upper left x 100000 and y 500000, a 2000x1000 image and 5-unit pixels give
		// lower right 110000, 495000 and centre 105000, 497500.
		final double xLowerRight = x + this.bitMapWidth * this.originalPixelWidth;
		final double yLowerRight = y - this.bitMapHeight * this.originalPixelHeight;
		bitMapLowerRight = geoDatum.createXYZ(xLowerRight, yLowerRight, 0.0);
		final double xCenter = x + this.bitMapWidth * this.originalPixelWidth / 2.0;
		final double yCenter = y - this.bitMapHeight * this.originalPixelHeight / 2.0;
		bitMapCenter = geoDatum.createXYZ(xCenter, yCenter, 0.0);
	}

	/**
	 * Returns null for extensions without a known world-file extension.
	 */
	public static String getWorldFileExt(String ext)
	{
		if (ext.equalsIgnoreCase("tif")) return "tfw";
		if (ext.equalsIgnoreCase("gif")) return "gfw";
		if (ext.equalsIgnoreCase("png")) return "pgw";
		if (ext.equalsIgnoreCase("bmp")) return "bpw";
		if (ext.equalsIgnoreCase("pcx")) return "pxw";
		if (ext.equalsIgnoreCase("jpg")) return "jgw";
		return null;
	}

	@Override
	public BitmapLayer duplicate()
	{
		// Copies the loaded image and georeference so the copy does not reload them. The stream
		// factories are copied before setProperties runs, because setProperties needs a factory
		// when there is no file property.
		final BitmapLayer bitmapLayer = new BitmapLayer();
		bitmapLayer.bitmapInputStreamFactory = bitmapInputStreamFactory;
		bitmapLayer.worldFileInputStreamFactory = worldFileInputStreamFactory;
		bitmapLayer.bitmapExt = bitmapExt;
		bitmapLayer.completeBitMap = completeBitMap;
		bitmapLayer.bitMapCenter = bitMapCenter;
		bitmapLayer.bitMapWidth = bitMapWidth;
		bitmapLayer.bitMapHeight = bitMapHeight;
		bitmapLayer.originalPixelWidth = originalPixelWidth;
		bitmapLayer.originalPixelHeight = originalPixelHeight;
		bitmapLayer.bitMapUpperLeft = bitMapUpperLeft;
		bitmapLayer.bitMapLowerRight = bitMapLowerRight;
		bitmapLayer.setProperties(this.prefix, this.properties);
		bitmapLayer.setVisible(this.isVisible());
		return bitmapLayer;
	}

	@Override
	public void paintImmediately(int someX, int someY, int someWidth, int someHeight) { /* not needed */ }

	@Override public Icon getIcon() { return icon; }
	@Override public LayerGroup getGroup() { return group; }
	@Override public void setGroup(LayerGroup group) { this.group = group; }
	@Override public boolean isVisibleInLegend() { return true; }
	@Override public String toString() { return getMarker(); }

	/**
	 * Selection mirrors the layer's visibility.
	 */
	@Override public boolean isSelected() { return isVisible(); }
	@Override public void setSelected(boolean selected) { setVisible(selected); }

	/**
	 * Both factories must be non-null. When the properties have no ".file" entry, this must be
	 * called before setProperties.
	 */
	public void initResources(InputStreamFactory bitmapInputStreamFactory, InputStreamFactory worldFileInputStreamFactory, String bitmapExt)
	{
		Arguments.require
			.notNull(bitmapInputStreamFactory)
			.notNull(worldFileInputStreamFactory)
		;
		this.bitmapInputStreamFactory = bitmapInputStreamFactory;
		this.worldFileInputStreamFactory = worldFileInputStreamFactory;
		this.bitmapExt = bitmapExt;
	}

	@Override public boolean isStatic() { return true; }
	@Override public int getTransparency() { return Transparency.BITMASK; }

	@Override
	public long getMemorySize()
	{
		// Reports the size of the decoded image held in completeBitMap.
		return MemorySizeUtils.sizeOf(completeBitMap);
	}
}
