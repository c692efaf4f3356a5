package nl.ixvodex.util.function;

public interface FloatFunction {


}
