/*
 * Declares an empty interface, so implementing classes gain only its type and need no methods.
 */
package se.telsatia.breeze.common.util;

public interface BreezeInterface {

}
