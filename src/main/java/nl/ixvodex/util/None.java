package nl.ixvodex.util;

public interface None {


}
