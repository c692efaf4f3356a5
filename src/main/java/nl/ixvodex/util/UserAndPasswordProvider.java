package nl.ixvodex.util;

/**
 * Supplies the user name and password for a server that asks for them; null when none is needed.
 */
public interface UserAndPasswordProvider {

	String getUser();

	String getPassword();
}
