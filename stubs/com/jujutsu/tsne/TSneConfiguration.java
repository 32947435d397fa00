/*
 * Stands in for the t-SNE library's configuration of one run (com.jujutsu.tsne), built by
 * com.jujutsu.utils.TSneUtils.buildConfig: the input rows and the settings of the embedding.
 */
package com.jujutsu.tsne;

public class TSneConfiguration {

    private final double[][] input;
    private final int outputDims;
    private final int initialDims;
    private final double perplexity;
    private final int maxIter;
    private final boolean usePca;
    private final double theta;
    private final boolean silent;
    private final boolean printError;

    public TSneConfiguration(double[][] input, int outputDims, int initialDims, double perplexity, int maxIter,
            boolean usePca, double theta, boolean silent, boolean printError) {
        this.input = input;
        this.outputDims = outputDims;
        this.initialDims = initialDims;
        this.perplexity = perplexity;
        this.maxIter = maxIter;
        this.usePca = usePca;
        this.theta = theta;
        this.silent = silent;
        this.printError = printError;
    }

    /** @return the input rows, one observation a row */
    public double[][] getInput() {
        return input;
    }

    /** @return the number of dimensions of the embedding */
    public int getOutputDims() {
        return outputDims;
    }

    /** @return the number of principal components the input is reduced to when PCA is used */
    public int getInitialDims() {
        return initialDims;
    }

    /** @return the perplexity, the effective number of neighbours of each point */
    public double getPerplexity() {
        return perplexity;
    }

    /** @return the number of gradient descent iterations */
    public int getMaxIter() {
        return maxIter;
    }

    /** @return true to reduce the input to its first principal components before the embedding */
    public boolean usePca() {
        return usePca;
    }

    /** @return the Barnes-Hut accuracy: 0 computes the exact gradient, larger values approximate more */
    public double getTheta() {
        return theta;
    }

    /** @return true to print no progress */
    public boolean silent() {
        return silent;
    }

    /** @return true to print the cost of the embedding while it is optimised */
    public boolean printError() {
        return printError;
    }
}
