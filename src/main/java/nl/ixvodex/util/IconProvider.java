package nl.ixvodex.util;

import javax.swing.Icon;

public interface IconProvider {

	default Icon getIcon() {
		throw new UnsupportedOperationException("GAP");
	}
}
