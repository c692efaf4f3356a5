/*
 * Turns a grid of values into contour lines, one WGS 1984 multipoint per requested contour value.
 * The grid is half the projection's width and height, and contour points come back in grid units.
 * They are doubled, rounded and inverse-projected to latitude and longitude. ContourLibJava is
 * driven through calls that take no handle, so every call from create to delete runs under one
 * lock, and the contour object is deleted in a finally block.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Projection;

import nl.ixvodex.contour.ContourLibJava;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.geodatum.EmptyGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

/**
 * Class to generate bitmap contours
 */
public final class BitMapContourLib
{
    private BitMapContourLib() { }

    /**
     * Serialises all use of ContourLibJava's state between createContourObject and
     * deleteContourObject.
     */
    private static final Object CONTOUR_CREATE_SYNCHRONIZER = new Object();

    /**
     * Returns an array with one entry per contourValues element, in the same order. A value with
     * no lines gets EmptyGeoMultiPoint.WGS_1984, and null values or contourValues throw
     * IllegalArgumentException.
     */
    public static GeoMultiPoint[] createContours(ProjectionAccelerator projectionAccelerator, double[] values, double[] contourValues)
    {
        if (values == null)
        {
            throw new IllegalArgumentException("values == null");
        }
        if (contourValues == null)
        {
            throw new IllegalArgumentException("contourValues == null");
        }
        
        synchronized (CONTOUR_CREATE_SYNCHRONIZER)
        {
            final boolean requestSucceeded = ContourLibJava.createContourObject() == 0;
            assert requestSucceeded;
            // For azimuth accelerators the projection's own inverse is used instead of the
            // accelerator's inverse.
            final boolean isAzimuthProjection = projectionAccelerator instanceof AzimuthProjectionAccelerator;
            final Projection projection = projectionAccelerator.getProjection();
            try
            {
                // The grid has half the view's resolution; an 800x600 view gives a 400x300 grid
                // whose axis values are the indices 0..399 and 0..299.
                final int n1 = projectionAccelerator.getProjection().getWidth() / 2;
                final int n2 = projectionAccelerator.getProjection().getHeight() / 2;
                final double[] x = new double[n1];
                final double[] y = new double[n2];
                for (int i = 0; i < x.length; i++)
                {
                    x[i] = i;
                }
                for (int i = 0; i < y.length; i++)
                {
                    y[i] = i;
                }

                final boolean gridSet = ContourLibJava.setGrid(n1, n2, x, y, values) == 0;
                assert gridSet;
                final boolean isoLinesCalculated = ContourLibJava.calculateIsoLines(contourValues.length, contourValues) == contourValues.length;
                assert isoLinesCalculated;
                //determine max length
                int maxLength = 0;
                // A first pass finds the longest line so that the xc and yc buffers can be
                // allocated once and reused for every line.
                for (int groupNr = 0; groupNr < contourValues.length; groupNr++)
                {
                    final int countPerGroup = ContourLibJava.getContourLinesCount(groupNr);

                    for (int i = 0; i < countPerGroup; i++)
                    {
                        final int count = ContourLibJava.getPointsCount(groupNr, i);

                        if (count > maxLength)
                        {
                            maxLength = count;
                        }
                    }
                }


                final GeoMultiPoint[] geoMultiPoints = new GeoMultiPoint[contourValues.length];
                final double[] xc = new double[maxLength];
                final double[] yc = new double[maxLength];
                for (int groupNr = 0; groupNr < contourValues.length; groupNr++)
                {
                    final int countPerGroup = ContourLibJava.getContourLinesCount(groupNr);

                    if (countPerGroup == 0)
                    {
                        geoMultiPoints[groupNr] = EmptyGeoMultiPoint.WGS_1984;
                    }
                    else
                    {
                        final int[] lengths = new int[countPerGroup];
                        final int[] partOffsets = new int[countPerGroup];

                        // partOffsets[i] holds the offset where line i starts in the flat arrays. Counts
                        // 3 and 5 give partOffsets 0 and 3 and a total of 8.
                        int totalCount = 0;
                        for (int i = 0; i < countPerGroup; i++)
                        {
                            final int count = ContourLibJava.getPointsCount(groupNr, i);

                            lengths[i] = count;
                            partOffsets[i] = totalCount;

                            totalCount += count;
                        }

                        final double[] longitudes = new double[totalCount];
                        final double[] latitudes = new double[totalCount];
                        // One LatLonPoint is reused as the output of every inverse call; its
                        // values are copied out right away.
                        final LatLonPoint latLonPoint = new LatLonPoint();
                        for (int i = 0; i < countPerGroup; i++)
                        {
                            final int length = lengths[i];
                            assert xc.length >= length;
                            assert yc.length >= length;

                            // getPoints fills only the first length entries of the shared buffers,
                            // and leftover entries from longer earlier lines are not read.
                            final boolean pointsRead = ContourLibJava.getPoints(groupNr, i, xc, yc) == length;
                            assert pointsRead;
                            final int partOffset = partOffsets[i];
                            for (int j = 0; j < length; j++)
                            {
                                double pixelCoordinateX = xc[j];
                                double pixelCoordinateY = yc[j];
                                if (isAzimuthProjection)
                                {
                                    // Doubling turns a grid coordinate back into a screen pixel
                                    // before rounding; grid x 12.3 becomes 24.6 and is then
                                    // rounded by MathUtils.round.
                                    projection.inverse(MathUtils.round(pixelCoordinateX * 2), MathUtils.round(pixelCoordinateY * 2), latLonPoint);
                                }
                                else
                                {
                                    projectionAccelerator.inverse(MathUtils.round(pixelCoordinateX * 2), MathUtils.round(pixelCoordinateY * 2), latLonPoint);
                                }
                                longitudes[partOffset + j] = latLonPoint.getLongitude();
                                latitudes[partOffset + j] = latLonPoint.getLatitude();
                            }
                        }

                        // All lines of one contour value go into a single multipoint, and
                        // partOffsets tells where each line starts in the flat arrays.
                        geoMultiPoints[groupNr] = new LargeGeoMultiPoint(GeoDatum.WGS_1984, longitudes, latitudes, 0, partOffsets);
                    }
                }
                return geoMultiPoints;
            }
            finally
            {
                // Runs inside the synchronized block, so the object is deleted before the lock is
                // released, even if an exception or assertion error occurred.
                ContourLibJava.deleteContourObject();
            }
        }
    }
}
