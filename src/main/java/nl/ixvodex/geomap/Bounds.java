/*
 * Holds an immutable latitude/longitude box in degrees. It offers a containment test that allows a
 * small tolerance and a join that returns the box covering both inputs.
 */
package nl.ixvodex.geomap;

public class Bounds {

    /**
     * Tolerance in degrees added on each side of this box by contains.
     */
    private static final double METER = 0.000_009;

    private final double northLat;
    private final double westLon;
    private final double southLat;
    private final double eastLon;

    public Bounds(double northLat, double westLon, double southLat, double eastLon) {
        this.northLat = northLat;
        this.westLon = westLon;
        this.southLat = southLat;
        this.eastLon = eastLon;
    }

    public double getNorthLat() {
        return northLat;
    }

    public double getWestLon() {
        return westLon;
    }

    public double getSouthLat() {
        return southLat;
    }

    public double getEastLon() {
        return eastLon;
    }

    public double getWidthInDegrees() {
        return eastLon - westLon;
    }

    public double getHeightInDegrees() {
        return northLat - southLat;
    }

    /**
     * Allows other to stick out past an edge by up to METER. With west 4.0 and other west
     * 3.999995, 4.0 - 0.000009 = 3.999991 is at most 3.999995, so the test passes.
     */
    public boolean contains(Bounds other) {
        return westLon - METER <= other.westLon && other.eastLon <= eastLon + METER &&
               southLat - METER <= other.southLat && other.northLat <= northLat + METER;
    }

    /**
     * Returns the smallest box covering both boxes, for example north 52/53 and west 4/5 join to
     * north 53, west 4.
     */
    public Bounds join(Bounds other) {
        return new Bounds(
            Math.max(northLat, other.northLat),
            Math.min(westLon, other.westLon),
            Math.min(southLat, other.southLat),
            Math.max(eastLon, other.eastLon)
        );
    }

}
