package nl.ixvodex.util;

public class TwoArgFloatMathFunctions {

	public static TwoArgFloatMathFunctions MULTIPLY = null;
}
