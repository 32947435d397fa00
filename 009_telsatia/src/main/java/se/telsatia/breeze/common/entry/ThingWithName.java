/*
 * Minimal contract for anything that exposes a name string.
 */
package se.telsatia.breeze.common.entry;

public interface ThingWithName {

    String getName();

}
