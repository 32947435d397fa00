/*
 * Static matrix helpers over MTJ's DenseMatrix: element-wise add and scaling, constant fill,
 * column and row concatenation, slicing, products with transposes, column normalization, sums of
 * squares and a spectral norm via SVD. Each method that returns a matrix writes into a freshly
 * allocated DenseMatrix rather than into its arguments. The only shared state is the doprint flag,
 * which gates every print overload. factorize turns the checked NotConvergedException into a
 * RuntimeException, so norm can fail without a throws clause.
 */
package se.telsatia.statistical.manova;

import java.util.ArrayList;
import java.util.Collections;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.NotConvergedException;
import no.uib.cipr.matrix.SVD;

/**
 * This class serves as a wrapper for getting all the matrix operations
 * needed for multivariate statstistics into the same format.
 * It is static only.
 */
public class StatisticHelper {
    /**
     * Defaults to false, so every print call returns at once until a caller sets this to true.
     */
    public static boolean doprint = false;

    /**
     * Result is X + alpha*Y, sized by X, so Y must have at least X's dimensions; alpha = -1 gives
     * X - Y.
     */
    public static DenseMatrix add(DenseMatrix X, DenseMatrix Y, double alpha) {

        DenseMatrix result = new DenseMatrix(X.numRows(), X.numColumns());
        for (int i = 0; i < X.numRows(); i++) {
            for (int j = 0; j < X.numColumns(); j++) {
                result.set(i, j, X.get(i, j) + alpha * Y.get(i, j));
            }
        }
        return result;
    }

    public static DenseMatrix constant(int rows, int cols, double constant) {
        DenseMatrix result = new DenseMatrix(rows, cols);
        int rows2 = result.numRows();
        int cols2 = result.numColumns();
        for (int i = 0; i < rows2; i++) {
            for (int j = 0; j < cols2; j++) {
                result.set(i, j, constant);
            }
        }
        return result;
    }

    /**
     * Joins the matrices side by side in list order, with k as the running output column. The rows
     * argument is overwritten by the first loop with each matrix's row count, so the passed value
     * only survives for an empty list (giving rows x 0). All matrices need that row count: a 3x2
     * and a 3x1 give a 3x3 result whose columns 0-1 come from the first.
     */
    public static DenseMatrix mergeMatrices(ArrayList<DenseMatrix> list, int rows) {

        int cols = 0;
        for (DenseMatrix Array1 : list) {
            rows = Array1.numRows();
            cols += Array1.numColumns();
        }

        DenseMatrix result = new DenseMatrix(rows, cols);
        int k = 0;
        for (DenseMatrix Array1 : list) {
            for (int j = 0; j < Array1.numColumns(); j++) {
                for (int i = 0; i < rows; i++) {
                    result.set(i, k, Array1.get(i, j));
                }
                k++;
            }
        }

        return result;
    }

    /**
     * X's columns come first; Y's column j - cols1 fills output column j. The row count is taken
     * from X.
     */
    public static DenseMatrix mergeMatrices(DenseMatrix X, DenseMatrix Y) {

        int rows = X.numRows();
        int cols1 = X.numColumns();
        int cols = cols1 + Y.numColumns();

        DenseMatrix result = new DenseMatrix(rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (j < cols1) {
                    result.set(i, j, X.get(i, j));
                } else {
                    result.set(i, j, Y.get(i, j - cols1));
                }
            }
        }

        return result;
    }

    /**
     * Array form of the list overload; the same rule applies, where the row count comes from the
     * matrices and not from rows.
     */
    public static DenseMatrix mergeMatrices(DenseMatrix X[], int rows) {
        ArrayList<DenseMatrix> list = new ArrayList<DenseMatrix>();
        Collections.addAll(list, X);

        return mergeMatrices(list, rows);

    }

    /**
     * Stacks Y below X; output row i for i >= lim1 reads Y's row i - lim1, so both need X's column
     * count.
     */
    public static DenseMatrix mergeMatricesRows(DenseMatrix X, DenseMatrix Y) {
        int lim1 = X.numRows();
        int rows = lim1 + Y.numRows();
        int cols = X.numColumns();
        DenseMatrix result = new DenseMatrix(rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (i < lim1) {
                    result.set(i, j, X.get(i, j));
                } else {
                    result.set(i, j, Y.get(i - lim1, j));
                }
            }
        }

        return result;
    }

    /**
     * Result is X.numRows() x Y.numColumns(); X.numColumns() must equal Y.numRows() for the
     * library product.
     */
    public static DenseMatrix mult(DenseMatrix X, DenseMatrix Y) {

        DenseMatrix result = new DenseMatrix(X.numRows(), Y.numColumns());
        X.mult(Y, result);
        return result;
    }

    public static DenseMatrix mult(DenseMatrix X, double constant) {
        DenseMatrix result = new DenseMatrix(X.numRows(), X.numColumns());
        for (int j = 0; j < result.numColumns(); j++) {
            for (int i = 0; i < result.numRows(); i++) {
                result.set(i, j, X.get(i, j) * constant);
            }
        }
        return result;
    }

    /**
     * For each row, multiplies every X column by every Y column, X column outer, so entry (i,
     * j*Y.numColumns()+k) is X(i,j)*Y(i,k). With X columns a,b and Y columns c,d a row becomes
     * a*c, a*d, b*c, b*d. Both inputs need the same row count.
     */
    public static DenseMatrix multMerge(DenseMatrix X, DenseMatrix Y) {

        DenseMatrix result = StatisticHelper.constant(X.numRows(), X.numColumns() * Y.numColumns(), 0);

        for (int i = 0; i < X.numRows(); i++) {
            int j1 = 0;
            for (int j = 0; j < X.numColumns(); j++) {
                for (int k = 0; k < Y.numColumns(); k++) {
                    result.set(i, j1++, X.get(i, j) * Y.get(i, k));
                }
            }
        }

        return result;
    }

    /**
     * Returns the largest singular value, the first of the descending singular values, which is
     * the matrix 2-norm. An empty matrix returns 0 before any factorization is tried.
     */
    public static double norm(DenseMatrix matr) {
        if (matr.numRows() == 0 || matr.numColumns() == 0) {
            return 0.0;
        }

        SVD decomp = StatisticHelper.factorize(matr);
        return decomp.getS()[0];
    }

    public static DenseMatrix normalize(DenseMatrix X, boolean center) {
        //Substracts the mean value of the columns if specified for center
        //Always divides by the standard deviation of the columns
        DenseMatrix result = X.copy();

        int n = X.numRows();
        int p = X.numColumns();

        double mean, sd, sum, ssq, k;
        for (int j = 0; j < p; j++) {
            //mean
            sum = 0.0;
            for (int i = 0; i < n; i++) {
                sum += X.get(i, j);
            }
            mean = sum / n;

            //sd
            ssq = 0.0;
            for (int i = 0; i < n; i++) {
                k = mean - X.get(i, j);
                ssq += k * k;
            }
            // Sample standard deviation with divisor n - 1. With one row this is 0/0, which is
            // NaN; NaN == 0 is false, so that column becomes NaN.
            sd = Math.sqrt(ssq / (n - 1));

            // A constant column gets sd 1, and a positive mean drops by one, so when centering an
            // all-5 column becomes all 1 (5 - 4) while a constant column of zero or negative
            // values becomes all 0.
            if (sd == 0) {
                sd = 1;
                if (mean > 0) {
                    mean--;
                }
            }

            // Without centering, values are only divided by the standard deviation.
            if (!center) {
                mean = 0;
            }

            for (int i = 0; i < n; i++) {
                result.set(i, j, (X.get(i, j) - mean) / sd);
            }

        }

        return result;
    }

    /**
     * Copies columns start (inclusive) to stop (exclusive); for start 2, stop 5 the result has 3
     * columns. stop must be at least start.
     */
    public static DenseMatrix partColumnMatrices(DenseMatrix matr, int start, int stop) {

        DenseMatrix result = new DenseMatrix(matr.numRows(), stop - start);
        int k = 0;
        for (int j = start; j < stop; j++) {
            for (int i = 0; i < matr.numRows(); i++) {
                result.set(i, k, matr.get(i, j));
            }
            k++;
        }
        return result;
    }

    /**
     * Row counterpart of partColumnMatrices, using the same inclusive start and exclusive stop.
     */
    public static DenseMatrix partRowMatrices(DenseMatrix matr, int start, int stop) {

        DenseMatrix result = new DenseMatrix(stop - start, matr.numColumns());
        int k = 0;
        for (int i = start; i < stop; i++) {
            for (int j = 0; j < matr.numColumns(); j++) {
                result.set(k, j, matr.get(i, j));
            }
            k++;
        }

        return result;
    }

    public static void print(DenseMatrix X) {
        print(X, "N/A");
    }

    /**
     * Labels each matrix with top_name followed by its 1-based position.
     */
    public static void print(DenseMatrix X[], String top_name) {
        for (int i = 0; i < X.length; i++) {
            print(X[i], top_name + " " + (i + 1));
        }
    }

    /**
     * Prints a header with label and size, then one comma-separated line per row.
     */
    public static void print(DenseMatrix X, String top_name) {

        if (!doprint) {
            return;
        }
        System.out.println("--------- Printing matrix (" + top_name + " [" + X.numRows() + " x " + X.numColumns() + "]) ---------");
        int rows = X.numRows();
        int cols = X.numColumns();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                System.out.print(X.get(i, j));
                if (j < cols - 1) {
                    System.out.print(", ");
                }
            }
            System.out.println("");
        }
    }

    public static void print(double[] Y, String top_name) {
        if (!doprint) {
            return;
        }
        System.out.println("--------- Printing array (" + top_name + " [" + Y.length + "]) ---------");

        for (int i = 0; i < Y.length; i++) {
            System.out.print(Y[i]);
            if (i < Y.length - 1) {
                System.out.print(", ");
            }
        }
        System.out.println("");
    }

    /**
     * Plain total of all entries, with no centering.
     */
    public static double sumSum(DenseMatrix X) {
        double sum = 0;
        for (int j = 0; j < X.numColumns(); j++) {
            for (int i = 0; i < X.numRows(); i++) {
                sum += X.get(i, j);
            }
        }

        return sum;
    }

    /**
     * With substract_mean each column is measured against its own mean, so the result is the total
     * deviance; otherwise it is the raw sum of squares. A column 1,2,3 gives 2 (mean 2) or 14.
     */
    public static double sumSumSquare(DenseMatrix X, boolean substract_mean) { // Deviance
        double sum2 = 0, sum1;
        for (int j = 0; j < X.numColumns(); j++) {
            sum1 = 0;
            if (substract_mean) {
                for (int i = 0; i < X.numRows(); i++) {
                    sum1 += X.get(i, j);
                }
                sum1 = sum1 / ((double) X.numRows());
            }
            for (int i = 0; i < X.numRows(); i++) {
                sum2 += (X.get(i, j) - sum1) * (X.get(i, j) - sum1);
            }
        }

        return sum2;

    }

    /**
     * Computes X transposed times Y, sized X.numColumns() x Y.numColumns(), so X and Y need the
     * same row count.
     */
    public static DenseMatrix transAmult(DenseMatrix X, DenseMatrix Y) {
        DenseMatrix result = new DenseMatrix(X.numColumns(), Y.numColumns());
        X.transAmult(Y, result);
        return result;
    }

    /**
     * Result is X times Y transposed. It is sized X.numRows() x Y.numRows(), so X and Y need the
     * same column count.
     */
    public static DenseMatrix transBmult(DenseMatrix X, DenseMatrix Y) {
        DenseMatrix result = new DenseMatrix(X.numRows(), Y.numRows());

        X.transBmult(Y, result);
        return result;
    }

    public static DenseMatrix transpose(DenseMatrix X) {
        DenseMatrix result = new DenseMatrix(X.numColumns(), X.numRows());

        X.transpose(result);
        return result;
    }

    /**
     * Wrapping the checked exception lets callers such as norm call this without declaring or
     * catching NotConvergedException.
     */
    public static SVD factorize(DenseMatrix X) {
        SVD decomp = null;
        try {
            decomp = SVD.factorize(X);
        } catch (NotConvergedException e) {
            throw new RuntimeException(e);
        }

        return decomp;
    }
}
