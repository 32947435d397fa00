/*
 * Empty class for PCA export information; it declares no members.
 */
package se.telsatia.map.dataimport.pca;

public class PCAExportInfo {
}
