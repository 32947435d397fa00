package se.telsatia.breeze.common.util.image;

/**
 * Interface used for source data (image values).
 */
public interface RtMatrixInterface {

    /**
     * @return x size.
     */
    int getK();
    
    /**
     * @return y size.
     */
    int getN();

    /**
     * @param row
     *            The y coordinate.
     * @param col
     *            The x coordinate.
     * @return The value at x, y.
     */
    double getValue(int row, int col);

    /**
     * @return True of the matrix have any missing data.
     */
    boolean hasMissing();

    /**
     * @param row
     *            The y coordinate.
     * @param col
     *            The x coordinate.
     * @return True of x, y has missing data.
     */
    boolean isMissing(int row, int col);

    /**
     * @param row
     *            The y coordinate.
     * @param col
     *            The x coordinate.
     * @param value
     *            The value to set at x, y.
     */
    void setValue(int row, int col, double value);

    /**
     * @param row
     *            The y coordinate.
     * @param col
     *            The x coordinate.
     * @param value
     *            The value to set at x, y.
     * @param missing
     *            The missing value state.
     */
    void setValue(int row, int col, double value, boolean missing);

    /**
     * Method disables missing flag for provided i, j.
     * 
     * @param i the i.
     * @param j the j.
     */
    void removeMissing(int i, int j);

}
