package nl.ixvodex.util.io;

public class LineReader {


}
