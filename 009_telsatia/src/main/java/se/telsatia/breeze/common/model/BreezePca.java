/*
 * Runs principal component analysis on a centered matrix with samples as rows and variables as
 * columns, such as pixels by bands. The constructor takes eigenvectors of the smaller Gram matrix
 * through an SVD, and keeps loadings in p and scores in t, one component per row. Static helpers
 * build and center X from a frame list, transpose leading components and write CSV.
 */
package se.telsatia.breeze.common.model;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.NotConvergedException;
import no.uib.cipr.matrix.SVD;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;

public class BreezePca {
    private final DenseMatrix t;
    private final DenseMatrix p;
    private DenseVector q2xCum;

    public BreezePca(DenseMatrix X) {
        try {
            int I = X.numRows();
            int J = X.numColumns();

            //Setup SVD factorization
            if (I < J) {
                System.out.println("X*XT");
                DenseMatrix XTX = new DenseMatrix(I, I);
                X.transBmult(X, XTX);
                SVD svdXTX = SVD.factorize(XTX);
                p = new DenseMatrix(I, J);
                // Eigenvectors of X times X transposed, multiplied by X, give loading directions
                // whose lengths are the singular values of X; the loop below divides each row by
                // the square root of its eigenvalue to make it unit length.
                svdXTX.getVt().mult(X, p);

                double[] s = svdXTX.getS();
                double[] M1 = p.getData();
                double s2;
                for (int i = 0; i < I; i++) {
                    // A singular value at rounding level or zero, as a centered X always has,
                    // gets a zero scale factor, so its loadings are zero rather than NaN or Inf.
                    s2 = s[i] > Math.ulp(s[0]) * I ? 1.0 / Math.sqrt(s[i]) : 0.0;
                    for (int j = 0; j < J; j++) {
                        // DenseMatrix stores its data column-major, so entry (i, j) sits at i +
                        // I*j.
                        M1[i + I*j] *= s2;
                    }
                }
            } else {
                DenseMatrix XTX = new DenseMatrix(J, J);
                X.transAmult(X, XTX);
                SVD svdXTX = SVD.factorize(XTX);
                // X transposed times X is symmetric, so the rows of Vt are its eigenvectors and
                // serve directly as the J loadings.
                p = svdXTX.getVt();
            }

            t = new DenseMatrix(p.numRows(), I);
            // t is p times X transposed, which projects every sample onto every loading.
            p.transBmult(X, t);
        }
        catch (NotConvergedException convergedException) {
            // A failed SVD is rethrown unchecked, so callers need no catch.
            throw new RuntimeException(convergedException);
        }
    }

    public int getComponents() {
        return t.numRows();
    }

    //Grab a row of t with all columns
    public DenseVector getT(int row) {
        DenseVector tt = new DenseVector(t.numColumns());
        for (int i = 0; i < tt.size(); i++) {
            tt.set(i, t.get(row, i));
        }
        return tt;
    }

    public DenseMatrix getT(int rowStartIndex, int frameCount) {
        DenseMatrix tt = new DenseMatrix(t.numColumns(), frameCount);

        // Copies frameCount rows from rowStartIndex onward into columns, transposed; rowStartIndex
        // plus frameCount must not exceed the component count.
        for(int row = 0; row < frameCount; row++) {
            for(int col = 0; col < t.numColumns(); col++) {
                tt.set(col, row, t.get(rowStartIndex + row, col));
            }
        }

        return tt;
    }

    public DenseMatrix getT() {
        return t;
    }

    //Grab a value from the t-matrix
    public double getValueT(int row, int column) {
        return t.get(row, column);
    }

    //Grab a row of p with all columns
    public DenseVector getP(int row) {
        DenseVector pp = new DenseVector(p.numColumns());
        for (int i = 0; i < pp.size(); i++) {
            pp.set(i, p.get(row, i));
        }
        return pp;
    }

    public DenseMatrix getP(int rowStartIndex, int frameCount) {
        DenseMatrix pp = new DenseMatrix(p.numColumns(), frameCount);

        for(int row = 0; row < frameCount; row++) {
            for(int col = 0; col < p.numColumns(); col++) {
                pp.set(col, row, p.get(rowStartIndex + row, col));
            }
        }

        return pp;
    }

    //Grab a value from the p-matrix
    public double getValueP(int row, int column) {
        return p.get(row, column);
    }

    public DenseMatrix getP() {
        return p;
    }

    public void setQ2xCum(DenseVector q2xCum) {
        this.q2xCum = q2xCum;
    }

    /**
     * setQ2xCum must be called first, because until then the vector is null.
     */
    public double getQ2xCum(int column) {
        return q2xCum.get(column);
    }

    public double getQ2x(int column) {
        if(column == 0) {
            return this.getQ2xCum(column);
        } else {
            // Each component's share is the step in the cumulative vector: cumulative values 0.6
            // and 0.85 give 0.25 for column 1.
            return this.getQ2xCum(column) - this.getQ2xCum(column - 1);
        }
    }

    public static DenseMatrix createAndCenterXmatrix(RtFrameStackList.RealtimeFrameList frameList) {
        DenseMatrix X = new DenseMatrix(frameList.getWidth().value * frameList.size(), frameList.getBandCount().value);

        int rowIndex = 0;
        // Every pixel of every frame becomes one row, frame after frame, and every band one
        // column; each frame must match the list's width and band count.
        for (Frame frame : frameList) {
            for (int col = 0; col < frame.getColumns().value; col++, rowIndex++) {
                for (int band = 0; band < frame.getRows().value; band++) {
                    X.set(rowIndex, band, frame.getFrameValue(band, col));
                }
            }
        }

        // Centering makes X transposed times X proportional to the covariance, so components
        // describe spread around the mean.
        centerMatrix(X);

        return X;
    }

    public static void centerMatrix(DenseMatrix X) {
        double[] mean = new double[X.numColumns()];
        
        //mean
        for (int row = 0; row < X.numRows(); row++) {
            for (int col = 0; col < X.numColumns(); col++) {
                mean[col] += X.get(row, col);
            }
        }
        for (int col = 0; col < mean.length; col++) {
            // Example: a column holding 2, 4 and 9 has mean 5 and becomes -3, -1 and 4.
            mean[col] /= X.numRows();
        }

        //center
        for (int row = 0; row < X.numRows(); row++) {
            for (int col = 0; col < X.numColumns(); col++) {
                X.set(row, col, X.get(row, col) - mean[col]);
            }
        }
    }

    public static DenseMatrix getComponents(DenseMatrix tOrP, int componentsNm) {
        // One row per column of tOrP and one column per component, holding the first componentsNm
        // rows of tOrP transposed.
        DenseMatrix comp = new DenseMatrix(tOrP.numColumns(), componentsNm);
        for(int row = 0; row < comp.numRows(); row++) {
            for(int col = 0; col < comp.numColumns(); col++) {
                comp.set(row, col, tOrP.get(col, row));
            }
        }
        return comp;
    }

    public static void saveCsv(DenseMatrix X, File file) {
        // Writes one line per row with semicolons between values, printed as Double.toString so
        // the decimal mark is a period; an IOException is rethrown unchecked.
        try(PrintWriter pw = new PrintWriter(file, StandardCharsets.ISO_8859_1)) {
            for (int row = 0; row < X.numRows(); row++) {
                for (int col = 0; col < X.numColumns(); col++) {
                    if (col > 0) {
                        pw.print(";");
                    }
                    pw.print(X.get(row, col));
                }
                pw.println();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
