package nl.ixvodex.util;

import java.awt.Color;

public class EditableColor extends Color {

	public EditableColor(int p0) {
		super(0);
		throw new UnsupportedOperationException("GAP");
	}

	public EditableColor(Color p0) {
		super(0);
		throw new UnsupportedOperationException("GAP");
	}

	public int getAlpha() {
		throw new UnsupportedOperationException("GAP");
	}

	public Color getInitialColor() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getInitialRGB() {
		throw new UnsupportedOperationException("GAP");
	}

	public int getTransparency() {
		throw new UnsupportedOperationException("GAP");
	}

	public void setAlpha(int p0) {
		throw new UnsupportedOperationException("GAP");
	}

	public void setRGB(int p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
