/*
 * Stands in for the t-SNE library's configuration helper com.jujutsu.utils.TSneUtils (not served by
 * any registry): builds the configuration of one run.
 */
package com.jujutsu.utils;

import com.jujutsu.tsne.TSneConfiguration;

public class TSneUtils {

    private TSneUtils() {
    }

    /**
     * Configuration that reduces the input by PCA, uses the Barnes-Hut accuracy 0.5 and prints its
     * progress and cost.
     */
    public static TSneConfiguration buildConfig(double[][] input, int outputDims, int initialDims, double perplexity,
            int maxIter) {
        return buildConfig(input, outputDims, initialDims, perplexity, maxIter, true, 0.5, false, true);
    }

    public static TSneConfiguration buildConfig(double[][] input, int outputDims, int initialDims, double perplexity,
            int maxIter, boolean usePca, double theta, boolean silent, boolean printError) {
        return new TSneConfiguration(input, outputDims, initialDims, perplexity, maxIter, usePca, theta, silent,
                printError);
    }
}
