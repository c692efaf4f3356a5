package nl.ixvodex.util.coverage;

public class PolygonsGeometry implements Geometry {


}
