package nl.ixvodex.util;

import javax.swing.Icon;

public class IconWrapper {

	public IconWrapper(String p0, Icon p1) {
		throw new UnsupportedOperationException("GAP");
	}
}
