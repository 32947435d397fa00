/*
 * Empty marker interface declaring no members.
 */
package se.telsatia.map.datasetcontainer;

public interface BasicTreeInterface {

}
