package nl.ixvodex.util;

public interface UserAndPasswordProvider {

	default String getPassword() {
		throw new UnsupportedOperationException("GAP");
	}

	default String getUser() {
		throw new UnsupportedOperationException("GAP");
	}
}
