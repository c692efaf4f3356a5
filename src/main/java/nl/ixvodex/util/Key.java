package nl.ixvodex.util;

public interface Key {


}
