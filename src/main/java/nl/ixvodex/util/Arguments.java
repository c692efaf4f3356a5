package nl.ixvodex.util;

public class Arguments {

	public static Arguments require = null;

	public Arguments ascending(float[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments equals(Object p0, Object p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments inRange(int p0, int p1, int p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments inRange(int p0, int p1, int[] p2) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments isTrue(boolean p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments lengthOf(int p0, Object p1) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments notContainsNull(Object[] p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments notNaN(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments notNegative(double p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments notNull(Object p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public Arguments notNullAndLengthOf(int p0, Object p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
