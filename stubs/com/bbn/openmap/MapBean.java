package com.bbn.openmap;

import com.bbn.openmap.proj.Projection;
import javax.swing.JComponent;

public class MapBean extends JComponent {

	public static boolean suppressCopyright = false;

	public Projection getProjection() {
		throw new UnsupportedOperationException("GAP");
	}
}
