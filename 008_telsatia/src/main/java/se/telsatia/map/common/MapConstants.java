package se.telsatia.map.common;

/**
 * Shared constants.
 *
 */
public interface MapConstants {


	/** String used as identifier for mean value vector in matlab/octave */
	//(MV == mean value )
	String MV = "MV";

}
