package nl.ixvodex.util.geodatum;

public class RotatedPolePointFactory {


}
