package skt.swing.search;

public class ComboFindAction extends FindAction {

	public ComboFindAction(boolean p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
