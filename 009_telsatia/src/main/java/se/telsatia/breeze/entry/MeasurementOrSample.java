/*
 * Marker interface with no members, tagging types by implementation alone.
 */
package se.telsatia.breeze.entry;

public interface MeasurementOrSample {

}
