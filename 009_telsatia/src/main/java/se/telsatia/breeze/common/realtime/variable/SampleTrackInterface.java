/*
 * Declares one lookup that returns a float for two string identifiers.
 */
package se.telsatia.breeze.common.realtime.variable;

public interface SampleTrackInterface {

    float getAnalyseValue(String analyseUid, String factorUid);
}
