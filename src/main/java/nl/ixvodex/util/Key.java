package nl.ixvodex.util;

/**
 * A cache key: implementations compare by value with equals and hashCode.
 */
public interface Key {
}
