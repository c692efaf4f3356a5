// Small stand-in for the part of OpenMap that geomap calls.
package com.bbn.openmap.event;

/** The mouse mode that does nothing with the mouse. */
public class NullMouseMode extends AbstractMouseMode {

	public static final String modeID = "None";

	@Override
	public String getID() {
		return modeID;
	}
}
