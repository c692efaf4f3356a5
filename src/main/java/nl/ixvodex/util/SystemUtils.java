package nl.ixvodex.util;

public class SystemUtils {

	public static boolean isNetworkAvailable() {
		throw new UnsupportedOperationException("GAP");
	}

	public static boolean isRemoteDesktopOrCitrix() {
		throw new UnsupportedOperationException("GAP");
	}
}
