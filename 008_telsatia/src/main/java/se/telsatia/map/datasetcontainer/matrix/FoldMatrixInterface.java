package se.telsatia.map.datasetcontainer.matrix;

/**
 * Interface used to creating a modified fold referenced matrix
 * 
 * 
 */
public interface FoldMatrixInterface {

    /**
     * Row or column reference indices into the referenced matrix, or null when unmapped.
     */
    public int[] getPref();

    public AbstractDataMatrix getReferencedMatrix();
}
