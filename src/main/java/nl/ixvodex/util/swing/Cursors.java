package nl.ixvodex.util.swing;

import java.awt.Cursor;

public class Cursors {

	public static Cursor ARROW_WAIT = null;

	public static Cursor SKETCH = null;
}
