package nl.ixvodex.util;

public class SpeedMonitor {

	public SpeedMonitor(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public double getAverageBytesPerSecond(long p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void logBytes(int p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
