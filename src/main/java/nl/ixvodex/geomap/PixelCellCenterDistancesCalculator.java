package nl.ixvodex.geomap;

import java.util.Arrays;

/**
 * Each pixel's distances are packed into a long as four 16-bit fields: left at bits 48-63, right
 * at 32-47, up at 16-31 and down at 0-15. A value of 0 means no distance, and -1 marks a pixel as
 * rotated. In data, 0 means no cell.
 */
public final class PixelCellCenterDistancesCalculator {

    private PixelCellCenterDistancesCalculator() {}

    //Scanline algorithm is used to calculate distances in left, right, top and bottom directions.
    //True distances for column or row are calculated based on position of center of cells, not midpoints inside cells
    //However for arbitrary cells determining absolute center is not possible, so relative centers are calculated.
    //Relative center for horizontal range is simply center between midpoints.
    //Relative center for vertical range is complicated for streamlines with small or negative slopes.
    //In that case change of x coordinate per scan line steps is comparable to height between lines
    //and many scainlines are neede for determining relative center (actually x value of center of cell projected on x-axis)
    //As a meassure for determining magnitude of that problem a relative difference of area covered by first and second half of range is used.
    //For small values, relative center is estimated by center of area covered by first and second half of range.

    static void calculate(int data[], long distances[], int width, int height) {
        // distances must hold width * height entries. The passes below must run in this order,
        // because each pass reads fields written by the one before.
        Arrays.fill(distances, 0);
        
        for (int y = 0; y < height; y++)
            findLeftRightDistances(data, distances, width, y);

        for (int x = 0; x < width; x++)
            findTopBottomDistances(data, distances, width, height, x);

        // Check distances for all rows, check if the difference between the number of top and bottom
        // cells covering the cell in between is large or small
        // If small the distance should be made small to compensate for the rotation / edge effect.
        for (int y = 0; y < height; y++)
            smoothTopBottomDistances(data, distances, width, y);

        // Check distances for all columns, check if the difference between the number of topcells and Bottom
        // cells covering the cell in between is large or small
        // If small the distance should be made small to compensate for the rotation / edge effect.
        // If large the left and right distances should be adjusted to take a 'mean effect' of the 'rotated distance'
        for (int x = 0; x < width; x++)
            smoothLeftRightDistances(data, distances, width, height, x);
    }

    private static void findLeftRightDistances(int data[], long distances[], int w, int y) {

        int firstTest = 0;
        int start = 0;
        int prevCenter = 0;
        int prevStart = 0;

        // A run is a stretch of equal cell values. When a run ends, the range from the previous
        // run's midpoint to this run's midpoint gets distances, provided this run is a cell and
        // not 0.
        for (int i = y * w, x = 0; x < w; i++, x++) {
             int test = data[i];
             if (test != firstTest) {
                 int center = (start + x) / 2;
                 if (firstTest != 0)
                    setLeftRightDistances(distances, w, y, prevCenter, center, prevStart, start, x - 1);
                 prevStart = start;
                 start = x;
                 firstTest = test;
                 prevCenter = center;
             }
        }
        if (firstTest != 0)
            setLeftRightDistances(distances, w, y, prevCenter, w - 1, prevStart, start, w - 1);
    }

    private static void setLeftRightDistances(long[] distances, int width, int y, int start, int end, int prevStart, int startInside, int endInside) {
        // Ranges shorter than 4 pixels get nothing. Two pixels at each end are skipped so that
        // neighbouring ranges never overlap. For example, start 10 and end 20 fill pixels 12 to
        // 18.
        if (end - start < 4) return;
        // The high fields hold distances to the two midpoints. The low fields hold distances to
        // the edges of the run the pixel lies in. Each field is 16 bits, so spans must stay below
        // 65536.
        for (int i = y * width + start + 2, x = start + 2; x <= end - 2; i++, x++)
            distances[i] = (long)(x - start) << 48 |
                           (long)(end - x  ) << 32 |
                           (long)(x < startInside ? x - prevStart : x - startInside) << 16 |
                           (        x < startInside ? startInside - x : endInside - x);
    }

    private static void findTopBottomDistances(int[] data, long[] distances, int width, int height, int x) {
        int firstTest = 0;
        int start = 0;
        int prevCenter = 0;
        int prevStart = 0;

        for (int y = 0, i = x; y < height; y++, i+=width) {
            int test = data[i];
            if (test != firstTest) {
                int center = (start + y) / 2;
                if (firstTest != 0)
                    setTopBottomDistances(distances, width, x, prevCenter, center, prevStart, start, y - 1, data);
                prevStart = start;
                start = y;
                firstTest = test;
                prevCenter = center;
            }
        }
        if (firstTest != 0)
            setTopBottomDistances(distances, width, x, prevCenter, height - 1, prevStart, start, height - 1, data);
    }

    private static void setTopBottomDistances(long[] distances, int width, int x, int start, int end, int startPrev, int startFill, int endFill, int[] data) {
        // For a short range only the low fields are cleared, so values from the row pass are not
        // left behind as vertical distances; pixels already marked -1 stay rotated.
        if (end - start < 4) {
            for (int i = start * width + x, y = start; y <= end; y++, i += width)
                if (distances[i] != -1) distances[i] &= 0xFFFFFFFF00000000L;
        } else {
            // The two halves next to the range ends are checked for rotation. The part between
            // center and upperCenter is written without a check, and pixels already marked -1 are
            // skipped.
            int center = start + (startFill - start) / 2;
            boolean lowerRotated = setTopBottomDistancesAndDetectRotation(distances, width, x, start, end, start,  center, data);
            int upperCenter = end - (end - startFill) / 2;
            for (int i = (center + 1) * width + x, y = center; ++y < upperCenter; i += width) {
                long distance = distances[i];
                if (distance == -1) continue;
                distances[i] = (distance & 0xFFFFFFFF00000000L)
                             | (long)(y - start) << 16 | end - y;
            }
            boolean upperRotated = setTopBottomDistancesAndDetectRotation(distances, width, x, start, end,  upperCenter, end, data);

            //if two phantom distributions discoverd, shrink range
            if (lowerRotated && upperRotated) markRowPixelsRotated(distances, width, x, startPrev, endFill);
            else {
                if (lowerRotated) markRowPixelsRotated(distances, width, x, startPrev, startFill);
                if (upperRotated) markRowPixelsRotated(distances, width, x, startFill, endFill);
            }
        }
    }

    /**
     * The low fields are read before they are overwritten. At this point they hold the row-run
     * edge offsets from the left/right pass. Returns true at once on a pixel already marked -1,
     * leaving the rest of the range unwritten.
     */
    private static boolean setTopBottomDistancesAndDetectRotation(long[] distances, int width, int x, int start, int end, int first, int last, int[] data) {
        int maxMirrorWidth = 0;
        int minAbsDiff = Integer.MAX_VALUE;
        int maxAbsDiff = 0;
        for (int z = x + first * width, y = first-1; ++y <=last; z+=width) {
            long distance = distances[z];

            if (distance == -1) return true;

            int top = (int)(distance >> 16 & 0xFFFF);
            int bottom = (int)(distance & 0xFFFF);
            int mirrorWidth = bottom + top;

            // Only pixels near the middle of a row run wider than 5 count, and for those the
            // offset to the left edge is tracked.
            if (mirrorWidth > 5 && Math.abs(bottom - top) * 2 < mirrorWidth) {
                maxMirrorWidth = Math.max(maxMirrorWidth, mirrorWidth);
                minAbsDiff = Math.min(minAbsDiff, top);
                maxAbsDiff = Math.max(maxAbsDiff, top);
            }
            distances[z] = (distances[z] & 0xFFFFFFFF00000000L) | (long)(y - start) << 16 | end - y;
        }

        // The range counts as rotated when the run's left edge drifts by more than a twentieth of
        // the widest run. For example, a width of 40 needs a drift above 2.
        return maxMirrorWidth > 20 && maxAbsDiff - minAbsDiff > maxMirrorWidth / 20;
    }

    private static void markRowPixelsRotated(long[] distances, int width, int x, int startInclusive, int endInclusive) {
        for (int y = startInclusive; y <= endInclusive; y++)
            distances[y * width + x] = -1;
    }

    private static void markColumnPixelsRotated(long[] distances, int width, int y, int startInclusive, int endInclusive) {
        for (int x = startInclusive; x <= endInclusive; x++)
            distances[y * width + x] = -1;
    }

    /**
     * For each vertical run in the column, the left/right fields are averaged over the pixels that
     * have them. The average is written to the first six and last six pixels of the run.
     */
    private static void smoothLeftRightDistances(int[] data, long distances[], int width, int height, int x) {

        int valSum = 0;
        int horSum = 0;
        int count = 0;
        int firstTest = 0;
        int start = 0;
        boolean rotated = false;

        int prevLength = 0;
        int prevValSum = 0;
        int prevHorSum = 0;
        int prevCount = 0;

        for (int y = 0, i = x; y < height; y++, i += width) {
            int test = data[i];

            if (test != firstTest) {
                int length = y - start;
                if (!rotated && firstTest != 0) {
                    // When a run is under a tenth of a previous run longer than 4, the previous
                    // run's averages are used over the whole short run.
                    if (prevLength > 4 && length < prevLength / 10)
                        setMeanLeftRightDistances(distances, width, x, start, y - 1, prevValSum, prevHorSum, prevCount);
                    else if (length > 4) {
                        setMeanLeftRightDistances(distances, width, x, start, Math.min(start + 5, y - 1), valSum, horSum, count);
                        setMeanLeftRightDistances(distances, width, x, Math.max(y - 6, start), y - 1, valSum, horSum, count);
                    }
                } else length = 0;
                // Any -1 pixel in a run marks the whole run as rotated.
                if (rotated) markRowPixelsRotated(distances, width, x, start, y - 1);
                firstTest = test;
                prevLength = length;
                prevValSum = valSum;
                prevHorSum = horSum;
                prevCount = count;
                valSum = 0;
                horSum = 0;
                count = 0;
                start = y;
                rotated = false;
            }

            long distance = distances[i];
            if (distance == 0) continue;
            if (distance == -1) rotated = true;
            else {
                int h = (int) (distance >> 48);
                int v = (int) (distance >> 32 & 0xFFFF);
                if (h != 0 || v != 0) {
                    count++;
                    valSum += h;
                    horSum += v;
                }
            }
        }
        if (firstTest != 0 && !rotated)
            setMeanLeftRightDistances(distances, width, x, start, height - 1, valSum, horSum, count);
        if (rotated) markRowPixelsRotated(distances, width, x, start, height - 1);
    }

    private static void setMeanLeftRightDistances(long distances[], int width, int x, int start, int end, int valSum, int horSum, int count) {
        if (count == 0) return;
        // Integer division truncates the averages. Only the high half is replaced, and the low
        // half is kept.
        long sum = (long) (valSum / count) << 48 | (long) (horSum / count) << 32;
        for (int i = x + start * width, y = start-1; ++y <= end; i += width)
            distances[i] = sum + (distances[i] & 0x00000000FFFFFFFFL);
    }

    /**
     * This mirrors smoothLeftRightDistances along rows, averaging the up/down fields.
     */
    private static void smoothTopBottomDistances(int[] data, long[] distances, int width, int y) {

        int valSum = 0;
        int horSum = 0;
        int count = 0;
        int firstTest = 0;
        int start = 0;
        boolean rotated = false;

        int prevLength = 0;
        int prevValSum = 0;
        int prevHorSum = 0;
        int prevCount = 0;

        for (int x = 0, i= y * width; x < width; x++, i++) {
            int test = data[i];
            int length = x - start;

            if (test != firstTest) {
                if (!rotated && firstTest != 0) {
                    if (prevLength > 4 && length < prevLength / 10)
                        setMeanTopBottomDistances(distances, width, y, start, x - 1, prevValSum, prevHorSum, prevCount);
                    else if (length > 4) {
                        setMeanTopBottomDistances(distances, width, y, start, Math.min(start + 5, x - 1), valSum, horSum, count);
                        setMeanTopBottomDistances(distances, width, y, Math.max(x - 6, start), x - 1, valSum, horSum, count);
                    }
                } else length = 0;
                if (rotated) markColumnPixelsRotated(distances, width, y, start, x - 1);
                firstTest = test;
                prevLength = length;
                prevValSum = valSum;
                prevHorSum = horSum;
                prevCount = count;
                valSum = 0;
                horSum = 0;
                count = 0;
                start = x;
                rotated = false;
            }

            long distance = distances[i];
            if (distance == 0) continue;
            if (distance == -1) rotated = true;
            else {
                int h = (int) (distance >> 16 & 0xFFFF);
                int v = (int) (distance & 0xFFFF);
                if (h != 0 || v != 0) {
                    count++;
                    valSum += h;
                    horSum += v;
                }
            }
        }
        if (firstTest != 0 && !rotated)
            setMeanTopBottomDistances(distances, width, y, start, width - 1, valSum, horSum, count);
        if (rotated) markColumnPixelsRotated(distances, width, y, start, width - 1);
    }

    private static void setMeanTopBottomDistances(long distances[], int width, int y, int start, int end, int valSum, int horSum, int count) {
        if (count == 0) return;
        long sum =  (long) (valSum / count) << 16 | horSum / count;
        for (int i = y * width + start, x = start-1; ++x <=end; i++)
            distances[i] = (distances[i] & 0xFFFFFFFF00000000L) + sum;
    }

    /**
     * Bilinearly interpolates the table values of the four cells reached by the packed distances.
     * Cell values must lie in firstIdx up to but not including lastIdx. Distances of 0 or -1, NaN
     * results, and corners outside data all give table[nullValue].
     */
    public static float getValue(int[] data, long distance, float[] table, int firstIdx, int lastIdx, int width, int idx, int nullValue) {
        if (distance != 0 && distance != -1) try {
            int distLeft = (int) (distance >> 48);
            int distRight = (int) (distance >> 32 & 0xFFFF);
            int distUp = (int) (distance >> 16 & 0xFFFF);
            int distDown = (int) (distance & 0xFFFF);

            int testUpLeft = data[idx - distLeft - distUp * width];
            int testUpRight = data[idx + distRight - distUp * width];
            int testDownLeft = data[idx - distLeft + distDown * width];
            int testDownRight = data[idx + distRight + distDown * width];

            if (testUpLeft < firstIdx || testUpLeft >= lastIdx) return table[nullValue];
            if (testUpRight < firstIdx || testUpRight >= lastIdx) return table[nullValue];
            if (testDownLeft < firstIdx || testDownLeft >= lastIdx) return table[nullValue];
            if (testDownRight < firstIdx || testDownRight >= lastIdx) return table[nullValue];

            float value0 = table[testUpLeft - firstIdx];
            float value1 = table[testUpRight - firstIdx];
            float value2 = table[testDownLeft - firstIdx];
            float value3 = table[testDownRight - firstIdx];

            int div0D = distLeft + distRight;
            int div1D = distUp + distDown;

            // Each value is weighted by the distance to the opposite side. For distLeft 1,
            // distRight 3, value0 10 and value1 20, the result is (20 + 30) / 4 = 12.5.
            float value0b = div0D == 0 ? value0 : (value1 * distLeft + value0 * distRight) / div0D;
            float value1b = div0D == 0 ? value2 : (value3 * distLeft + value2 * distRight) / div0D;
            float value2b = div1D == 0 ? value0b : (value0b * distDown + value1b * distUp) / div1D;

            return Float.isNaN(value2b) ? table[nullValue] : value2b;
        } catch (Exception e) { return table[nullValue]; }
        else return table[nullValue];
    }
}
