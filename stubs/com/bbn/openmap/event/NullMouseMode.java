package com.bbn.openmap.event;

public class NullMouseMode {

	public static String modeID = null;
}
