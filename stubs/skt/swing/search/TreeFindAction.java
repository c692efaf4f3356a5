package skt.swing.search;

public class TreeFindAction extends FindAction {

	public TreeFindAction(boolean p0) {
		throw new UnsupportedOperationException("GAP");
	}
}
