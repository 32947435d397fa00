/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package se.telsatia.breeze.frontend.common;

public interface BreezeTextComponentAncestor {
}
