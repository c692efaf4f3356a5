package nl.ixvodex.util.swing;

import javax.swing.Icon;

public class BallIcons {

	public static Icon RED = null;
}
