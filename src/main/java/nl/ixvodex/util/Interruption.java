package nl.ixvodex.util;

public class Interruption extends RuntimeException {


}
