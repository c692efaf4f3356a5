package nl.ixvodex.util.coverage;

public class PointsGeometry implements Geometry {


}
