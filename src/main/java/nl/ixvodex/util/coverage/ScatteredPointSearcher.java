package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * Finds the cells of a geometry closest to a position, e.g. the points around a position to
 * interpolate from. Distances are in meters over the earth for datums in degrees and in datum
 * units for datums in meters. The points are held in a k-d tree, so a search takes about log n
 * steps.
 */
public class ScatteredPointSearcher {
	/**
	 * Converts between meters over the earth and chord lengths on the unit sphere.
	 */
	private static final double EARTH_RADIUS_METERS = 6371008.8;

	private final GeoDatum geoDatum;
	/**
	 * Degree datums are searched in 3-D on the unit sphere, so the antimeridian and the poles need
	 * no special case. Meter datums use x, y in 2-D.
	 */
	private final boolean spherical;
	private final int dimensions;
	/** Positions of the points in geoDatum, NaN for points without position. */
	private final double[] xs;
	private final double[] ys;
	/** Three per point: on the unit sphere, or x, y, 0. */
	private final double[] coordinates;
	/** The points with a position in k-d tree order: each range has its median in the middle. */
	private final int[] tree;

	/**
	 * @param geoDatum the datum of the positions searched for
	 */
	public ScatteredPointSearcher(Geometry geometry, GeoDatum geoDatum) {
		int size = geometry.size();
		this.geoDatum = geoDatum;
		this.spherical = !geoDatum.isUsingMeters();
		this.dimensions = spherical ? 3 : 2;
		this.xs = new double[size];
		this.ys = new double[size];
		this.coordinates = new double[3 * size];
		// Latitude and longitude come from this point in the geometry's datum. x and y may be
		// replaced by their values in geoDatum.
		EditableGeoPoint point = geometry.getGeoDatum().createEditablePoint();
		// This is an identity check; a different but equal datum is still converted.
		boolean sameDatum = geometry.getGeoDatum() == geoDatum;
		int[] tree = new int[size];
		int count = 0;
		for (int i = 0; i < size; i++) {
			double x = geometry.getX(i);
			double y = geometry.getY(i);
			if (Double.isNaN(x) || Double.isNaN(y)) {
				xs[i] = Double.NaN;
				ys[i] = Double.NaN;
				continue;
			}
			point.setXYZ(x, y, 0);
			if (!sameDatum) {
				// The converted x and y are kept for the direction sectors, which are measured in
				// geoDatum.
				GeoPoint converted = geoDatum.create(point);
				x = converted.getX();
				y = converted.getY();
			}
			xs[i] = x;
			ys[i] = y;
			setCoordinates(coordinates, 3 * i, x, y, point.getLatitude(), point.getLongitude());
			// Only points with a position enter the tree, so points with NaN are never found.
			tree[count++] = i;
		}
		this.tree = Arrays.copyOf(tree, count);
		build(0, count, 0);
	}

	/**
	 * Finds the points closest to (x, y), in geoDatum, and writes their cell indices and distances
	 * into the result buffers from index 0, nearest first. The plane around (x, y) can be divided
	 * into equal sectors of direction, so that points on all sides are found.
	 *
	 * @param minCount with fewer points found than this, 0 is returned
	 * @param maxCount the most points returned
	 * @param sectorCount number of equal sectors of direction around (x, y), counter-clockwise from
	 * east; 1 for a plain search
	 * @param minCountPerSector with fewer points than this found in any sector, 0 is returned
	 * @param maxDistance only points closer than this (meters or datum units, see class comment);
	 * Double.POSITIVE_INFINITY for no limit
	 * @param maxCountPerSector the most points taken from one sector
	 * @param excludedIndices cells never returned, may be null
	 * @param excludedCount how many entries of excludedIndices are used, -1 for all
	 * @param excludeCoincident true to skip points exactly at (x, y), e.g. the point itself
	 * @return the number of points written
	 */
	public int findClosestPoints(double x, double y, int minCount, int maxCount, int sectorCount, int minCountPerSector,
			double maxDistance, int maxCountPerSector, int[] excludedIndices, int excludedCount,
			int[] resultIndices, double[] resultDistances, boolean excludeCoincident) {
		// A NaN position or no room for a result gives 0.
		if (Double.isNaN(x) || Double.isNaN(y) || maxCount <= 0 || maxCountPerSector <= 0) return 0;
		Search search = new Search(x, y, Math.max(1, sectorCount), maxCountPerSector, maxDistance, excludeCoincident);
		if (excludedIndices != null) {
			// Excluded indices are copied and sorted for binarySearch; the caller's array is left
			// as it was.
			int count = excludedCount < 0 ? excludedIndices.length : Math.min(excludedCount, excludedIndices.length);
			search.excluded = Arrays.copyOf(excludedIndices, count);
			Arrays.sort(search.excluded);
		}
		search.visit(0, tree.length, 0);
		return search.writeResults(minCount, maxCount, minCountPerSector, resultIndices, resultDistances);
	}

	private void setCoordinates(double[] coordinates, int offset, double x, double y, double latitude, double longitude) {
		if (!spherical) {
			coordinates[offset] = x;
			coordinates[offset + 1] = y;
			coordinates[offset + 2] = 0;
			return;
		}
		double lat = Math.toRadians(latitude);
		double lon = Math.toRadians(longitude);
		coordinates[offset] = Math.cos(lat) * Math.cos(lon);
		coordinates[offset + 1] = Math.cos(lat) * Math.sin(lon);
		coordinates[offset + 2] = Math.sin(lat);
	}

	/**
	 * Builds the tree in place. The median of each range on the axis goes to its middle, then both
	 * halves are built on the next axis. Ranges of 0 or 1 point are done.
	 */
	private void build(int from, int to, int axis) {
		if (to - from < 2) return;
		// >>> 1 keeps from + to from going negative on overflow.
		int middle = (from + to) >>> 1;
		select(from, to - 1, middle, axis);
		int next = (axis + 1) % dimensions;
		build(from, middle, next);
		build(middle + 1, to, next);
	}

	/**
	 * Quickselect: puts the point with the k-th smallest coordinate at k, smaller ones before it.
	 */
	private void select(int left, int right, int k, int axis) {
		int[] tree = this.tree;
		while (right > left) {
			double pivot = coordinates[3 * tree[(left + right) >>> 1] + axis];
			int i = left;
			int j = right;
			// Hoare partition: afterwards entries up to j are at most the pivot and entries from i
			// on are at least it. A k between j and i already holds the k-th value.
			while (i <= j) {
				while (coordinates[3 * tree[i] + axis] < pivot) i++;
				while (coordinates[3 * tree[j] + axis] > pivot) j--;
				if (i <= j) {
					int swap = tree[i];
					tree[i++] = tree[j];
					tree[j--] = swap;
				}
			}
			if (k <= j) right = j;
			else if (k >= i) left = i;
			else return;
		}
	}

	/**
	 * State of one search; distances are compared squared (chord length on the unit sphere).
	 */
	private final class Search {
		private final double x;
		private final double y;
		private final double[] position = new double[3];
		private final int sectorCount;
		private final int maxCountPerSector;
		private final double maxDistance2;
		private final boolean excludeCoincident;
		private final int[] sectorIndices;
		private final double[] sectorDistances2;
		private final int[] sectorSizes;
		private int[] excluded = null;

		Search(double x, double y, int sectorCount, int maxCountPerSector, double maxDistance, boolean excludeCoincident) {
			this.x = x;
			this.y = y;
			this.sectorCount = sectorCount;
			this.maxCountPerSector = maxCountPerSector;
			this.excludeCoincident = excludeCoincident;
			// Each sector has maxCountPerSector slots sorted by distance, e.g. 4 sectors x 3 = 12
			// slots.
			this.sectorIndices = new int[sectorCount * maxCountPerSector];
			this.sectorDistances2 = new double[sectorCount * maxCountPerSector];
			this.sectorSizes = new int[sectorCount];
			if (spherical) {
				EditableGeoPoint point = geoDatum.createEditablePoint();
				point.setXYZ(x, y, 0);
				setCoordinates(position, 0, x, y, point.getLatitude(), point.getLongitude());
				// Chord = 2 sin(arc / 2R), e.g. 1000 m gives about 1.57e-4. Half angles of pi/2 or
				// more reach every point, so they mean no limit, as an infinite maxDistance does.
				double halfAngle = maxDistance / (2 * EARTH_RADIUS_METERS);
				double chord = halfAngle >= Math.PI / 2 ? Double.POSITIVE_INFINITY : 2 * Math.sin(halfAngle);
				maxDistance2 = chord * chord;
			} else {
				setCoordinates(position, 0, x, y, Double.NaN, Double.NaN);
				maxDistance2 = maxDistance * maxDistance;
			}
		}

		void visit(int from, int to, int axis) {
			if (from >= to) return;
			int middle = (from + to) >>> 1;
			int point = tree[middle];
			consider(point);
			// The near side is searched first so the bound shrinks. The far side can only hold a
			// point within the bound if the splitting plane itself is within it, since that axis
			// alone gives this distance.
			double difference = position[axis] - coordinates[3 * point + axis];
			int next = (axis + 1) % dimensions;
			if (difference < 0) {
				visit(from, middle, next);
				if (difference * difference <= bound2()) visit(middle + 1, to, next);
			} else {
				visit(middle + 1, to, next);
				if (difference * difference <= bound2()) visit(from, middle, next);
			}
		}

		/**
		 * Squared distance beyond which no point can be taken any more.
		 */
		private double bound2() {
			double worst = 0;
			for (int sector = 0; sector < sectorCount; sector++) {
				// While any sector has a free slot, every point within maxDistance can still be
				// taken.
				if (sectorSizes[sector] < maxCountPerSector) return maxDistance2;
				// The last slot of a full sector holds its largest distance.
				worst = Math.max(worst, sectorDistances2[(sector + 1) * maxCountPerSector - 1]);
			}
			return Math.min(worst, maxDistance2);
		}

		private void consider(int point) {
			int offset = 3 * point;
			double dx = coordinates[offset] - position[0];
			double dy = coordinates[offset + 1] - position[1];
			double dz = coordinates[offset + 2] - position[2];
			double distance2 = dx * dx + dy * dy + dz * dz;
			// Points exactly at maxDistance are left out.
			if (distance2 >= maxDistance2) return;
			if (distance2 == 0 && excludeCoincident) return;
			if (excluded != null && Arrays.binarySearch(excluded, point) >= 0) return;
			int sector = 0;
			if (sectorCount > 1) {
				// The sector comes from the angle in geoDatum x and y, not on the sphere, e.g.
				// with 4 sectors, 0 to 90 degrees is sector 0. Math.min guards an angle that
				// rounds to 2 pi.
				double angle = Math.atan2(ys[point] - y, xs[point] - x);
				if (angle < 0) angle += 2 * Math.PI;
				sector = Math.min(sectorCount - 1, (int) (angle / (2 * Math.PI) * sectorCount));
			}
			// Insert into the sector's list, sorted by distance
			int start = sector * maxCountPerSector;
			int size = sectorSizes[sector];
			// In a full sector a point not nearer than its farthest is dropped; otherwise the
			// shift overwrites the farthest.
			if (size == maxCountPerSector) {
				if (distance2 >= sectorDistances2[start + size - 1]) return;
				size--;
			}
			int i = start + size;
			while (i > start && sectorDistances2[i - 1] > distance2) {
				sectorDistances2[i] = sectorDistances2[i - 1];
				sectorIndices[i] = sectorIndices[i - 1];
				i--;
			}
			sectorDistances2[i] = distance2;
			sectorIndices[i] = point;
			sectorSizes[sector] = size + 1;
		}

		int writeResults(int minCount, int maxCount, int minCountPerSector, int[] resultIndices, double[] resultDistances) {
			int total = 0;
			for (int sector = 0; sector < sectorCount; sector++) {
				// One sector with too few points fails the whole search.
				if (sectorSizes[sector] < minCountPerSector) return 0;
				total += sectorSizes[sector];
			}
			if (total < minCount) return 0;
			// Merge the sectors, nearest first
			int[] positions = new int[sectorCount];
			int count = Math.min(total, maxCount);
			for (int result = 0; result < count; result++) {
				int best = -1;
				for (int sector = 0; sector < sectorCount; sector++) {
					if (positions[sector] == sectorSizes[sector]) continue;
					// With equal distances the lower sector goes first.
					if (best == -1 || distance2(sector, positions[sector]) < distance2(best, positions[best])) best = sector;
				}
				int i = best * maxCountPerSector + positions[best]++;
				resultIndices[result] = sectorIndices[i];
				// Distances are in meters for degree datums and in datum units otherwise.
				resultDistances[result] = toDistance(sectorDistances2[i]);
			}
			return count;
		}

		private double distance2(int sector, int position) {
			return sectorDistances2[sector * maxCountPerSector + position];
		}

		private double toDistance(double distance2) {
			double distance = Math.sqrt(distance2);
			if (!spherical) return distance;
			// Inverse of the chord formula. Math.min keeps rounding above 1 from giving NaN in
			// asin.
			return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, distance / 2));
		}
	}
}
