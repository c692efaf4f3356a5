package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Window;

public class WindowUtils {

	public static Window getContainingWindow(Component p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
