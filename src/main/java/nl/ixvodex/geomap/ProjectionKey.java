/*
 * Holds a fixed snapshot of the projection state taken when the key is built: the projection's
 * runtime class, its center latitude and longitude, its scale and its pixel width and height.
 * applies checks a live projection against that snapshot. equals and hashCode let keys be compared
 * and used in hash collections. bitmapDimensionEquals compares only the pixel size.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.Projection;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Key;

public class ProjectionKey implements Key {

    public static final Clasz<ProjectionKey> clasz = Clasz.get(ProjectionKey.class);

    private final Class<? extends Projection> projectionClass;

    private final double centerLat;
    private final double centerLong;
    private final double scale;
    private final int width;
    private final int height;

    /**
     * Copies the values once, so later changes to the projection do not alter the key, and applies
     * can detect them.
     */
    ProjectionKey(Projection projection) {
        this.projectionClass = projection.getClass();

        LatLonPoint center = projection.getCenter();
        this.centerLat = center.getLatitude();
        this.centerLong = center.getLongitude();
        this.scale = projection.getScale();
        this.width = projection.getWidth();
        this.height = projection.getHeight();
    }

    /**
     * Compares doubles with != rather than Double.compare, so unlike equals a NaN center never
     * matches and 0.0 matches -0.0.
     */
    public boolean applies(Projection projection) {
        if (this.projectionClass != projection.getClass())
            return false;

        LatLonPoint center = projection.getCenter();
        if (this.centerLat != center.getLatitude())
            return false;
        if (this.centerLong != center.getLongitude())
            return false;

        if (this.scale != projection.getScale())
            return false;

        if (this.width != projection.getWidth())
            return false;

        return this.height == projection.getHeight();
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProjectionKey projectionKey = (ProjectionKey) o;
        // Resolves to the ProjectionKey overload, which needs a non-null argument; the checks
        // above guarantee one.
        return equals(projectionKey);
    }

    /**
     * Ignores class, center and scale: keys for two 800x600 views match here even if they show
     * different areas.
     */
    public boolean bitmapDimensionEquals(ProjectionKey other){
        if (other == null)   return false;
        return (this.width == other.width) && (this.height == other.height);
    }

    public boolean equals(ProjectionKey other) {
        if (Double.compare(other.centerLat, centerLat) != 0) return false;
        if (Double.compare(other.centerLong, centerLong) != 0) return false;
        if (Double.compare(other.scale, scale) != 0) return false;
        if (width != other.width) return false;
        if (height != other.height) return false;
        return projectionClass == other.projectionClass;
    }

    /**
     * Hashes the same six fields that equals compares; doubleToLongBits agrees with
     * Double.compare, so equal keys always hash alike.
     */
    @Override public int hashCode() {
        int result;
        long temp;
        result = projectionClass.hashCode();
        temp = Double.doubleToLongBits(centerLat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(centerLong);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(scale);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return "ProjectionKey{" +
                "projectionClass=" + projectionClass.getSimpleName() +
                ", centerLat=" + centerLat +
                ", centerLong=" + centerLong +
                ", scale=" + scale +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    /**
     * Returns clasz's shallow size for this class, the same value for every key.
     */
    public long getMemorySize() {
        return clasz.getShallowMemorySize();
    }
}
