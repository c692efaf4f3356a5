package nl.ixvodex.util.text;

public interface Translator {

	String translate(String p0);
}
