package nl.ixvodex.util;

/**
 * Marks a type that has one shared instance standing for "nothing", tested by identity.
 */
public interface None {
}
