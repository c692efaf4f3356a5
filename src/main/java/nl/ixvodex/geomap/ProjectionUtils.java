/*
 * Walks a multi-point line across the screen of a projection and returns, for each screen pixel
 * the line crosses, the pixel's index (y * width + x) with its chainage. Chainage is the distance
 * in meters along the line from the first point. Points are projected to pixels, and
 * getLineIndices lists the pixels between consecutive points. Each listed pixel is projected back
 * to latitude and longitude to measure how far it lies from the start of its segment.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;

import java.awt.Point;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.IntListBuilder;
import nl.ixvodex.util.IntUnmodifiableList;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;

import static nl.ixvodex.util.Clasz.doubles;
import static nl.ixvodex.util.Clasz.ints;
import static nl.ixvodex.util.coverage.GridUtils.getLineIndices;
import static nl.ixvodex.util.geodatum.GeoPointUtils.distanceMeters;

public final class ProjectionUtils {

    private ProjectionUtils() {
    }

    public static Box<int[], double[]> getPixelsWithChainageAtMultiLine(GeoMultiPoint multiLine,
                                                                        ProjectionAccelerator projectionAccelerator) {

        EditableGeoPoint currentLocation = multiLine.getGeoDatum().createEditablePoint();
        double[] xArray = new double[multiLine.size()];
        double[] yArray = new double[multiLine.size()];
        final byte[] tbuf = new byte[multiLine.getMinByteBufferSize()];
        final int size = multiLine.readXYs(xArray, yArray, tbuf);

        final int screenWidth = projectionAccelerator.getProjection().getWidth();
        final int screenHeight = projectionAccelerator.getProjection().getHeight();

        // one Point is reused for all pixel calculations
        Point currentPixel = new Point();
        LatLonPoint latLonPoint = new LatLonPoint();
        // Needs at least one point: index 0 is read before the loop to seed the previous pixel and
        // position. The loop then starts again at index 0, so the first segment has zero length.
        currentLocation.setXYZ(xArray[0], yArray[0], 0.0);
        double preLat = currentLocation.getLatitude();
        double preLon = currentLocation.getLongitude();
        projectionAccelerator.forward(preLat, currentLocation.getLongitude(), currentPixel);
        double cumulativeDistance = 0;
        int preX = currentPixel.x;
        int preY = currentPixel.y;

        int[] pixelIndexList = ints.emptyArray();
        double[] chainageList = doubles.emptyArray();
        int pixelCount = 0;

        // Loop over all points
        for (int pointIndex = 0; pointIndex < size; pointIndex++) {
            // Calculate pixels crossed by line from preX from preY to [currentX, currentY]
            currentLocation.setXYZ(xArray[pointIndex], yArray[pointIndex], 0.0);
            projectionAccelerator.forward(currentLocation.getLatitude(), currentLocation.getLongitude(), currentPixel);
            final IntListBuilder lineIndices = ints.newListBuilder();
            getLineIndices(preX, preY, currentPixel.x, currentPixel.y, screenWidth, screenHeight, lineIndices);
            IntUnmodifiableList lineIndexList = lineIndices.build();

            // Calculate distance to the points
            for (int i = 0, lineIndicesSize = lineIndexList.size(); i < lineIndicesSize; i++) {
                int val = lineIndexList.get(i);
                int intermediateX = val % screenWidth;
                int intermediateY = val / screenWidth;
                projectionAccelerator.inverse(intermediateX, intermediateY, latLonPoint);

                // Both arrays grow to hold pixelCount + 1 entries before the write; the final
                // resize below trims them to the count used.
                pixelIndexList = ints.ensureCapacity(pixelIndexList, pixelCount + 1);
                chainageList = doubles.resizeArray(chainageList, pixelCount + 1);

                pixelIndexList[pixelCount] = val;
                // Chainage of a pixel is the length of all earlier segments plus the straight
                // distance from this segment's start point to the pixel's inverse-projected
                // location, e.g. 120 m of earlier segments and 7.5 m into this one gives 127.5.
                chainageList[pixelCount++] = cumulativeDistance + distanceMeters(preLat, preLon,
                        latLonPoint.getLatitude(), latLonPoint.getLongitude());
            }

            // Added only after the segment's pixels are done, so those pixels measure from the
            // segment start rather than its end.
            cumulativeDistance += distanceMeters(preLat, preLon, currentLocation.getLatitude(),
                    currentLocation.getLongitude());
            preLat = currentLocation.getLatitude();
            preLon = currentLocation.getLongitude();
            preX = currentPixel.x;
            preY = currentPixel.y;
        }

        return new Box<int[], double[]>(ints.resizeArray(pixelIndexList, pixelCount),
                doubles.resizeArray(chainageList, pixelCount));
    }

}
