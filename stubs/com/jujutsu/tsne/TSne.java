/*
 * Stands in for the t-SNE library interface com.jujutsu.tsne.TSne (not served by any registry):
 * an embedding that maps each row of the configured input to a point in the output dimensions.
 */
package com.jujutsu.tsne;

public interface TSne {

    /**
     * @return one row per input row, one column per output dimension
     */
    double[][] tsne(TSneConfiguration config);
}
