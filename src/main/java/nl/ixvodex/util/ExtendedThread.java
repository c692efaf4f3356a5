package nl.ixvodex.util;

public class ExtendedThread extends Thread {

	public void register() {
		throw new UnsupportedOperationException("GAP");
	}

	public void unregister() {
		throw new UnsupportedOperationException("GAP");
	}
}
