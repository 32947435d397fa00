/*
 * Computes shape measures for one object given as a list of pixels with a value z: bounding box,
 * centroid, highest-z pixel, roundness, principal-axis orientation with lengths along and across
 * that axis, and a traced border with its circumference and regularity. All the work happens in
 * the constructor. It computes the box and centroid first because every later step uses them, and
 * the ObjectMode set then picks which optional steps run. PCA uses power iteration on the centred
 * pixel coordinates. Border points are kept relative to the bounding box and shifted back by
 * getPath.
 */
package se.telsatia.breeze.common.util.image;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Vector;

public class RtObjectValues {
    // regularity = circumference of circle with the same area / circumference of object
    protected float resolution = 1f;
    /**
     * Inclusive pixel extent: x and y are the minimum coordinates, and width and height are max -
     * min + 1.
     */
    protected Rectangle boundingBox;
    protected int circumference;
    protected float regularity;
    protected float roundness;
    protected float orientation;
    protected float d1;
    protected float d2;
    public float areadivcirc;
    public float ssx;
    /**
     * Set to the first pixel whose z is strictly highest above zero; if no pixel has z > 0 it is
     * left unchanged.
     */
    protected RtPixel3D centerPixel = new RtPixel3D();
    /**
     * Mean of the pixel centres, each coordinate plus 0.5.
     */
    protected RtPixelFloat centerPoint;
    protected List<RtPixel3D> borderList;
    /**
     * Power iteration stops after NITMAX rounds, or once the squared relative change of the score
     * vector is at most CONVCRITSQ.
     */
    private static final int NITMAX = 200;
    private static final double CONVCRITSQ = 1e-12;
    
    public enum ObjectMode
    {
        Radius,
        Rotation,
        Border;
        
        public static Set<ObjectMode> all()
        {
            return create(Radius,Rotation,Border);
        }
        
        /**
         * Duplicates collapse. An empty call gives an empty set, so the constructor only computes
         * the box, the centre and the box-based d1 and d2.
         */
        public static Set<ObjectMode> create(ObjectMode... modes)
        {
            HashSet<ObjectMode> set =  new HashSet<>();
            Collections.addAll(set, modes);
            return set;
        }
     
    }
    
    public RtObjectValues(List<RtPixel3D> inputList, Set<ObjectMode> mode)
    {
        // Step 1)
        //calculate sizeX, sizeY, and center point
        calculateWidhtHeightAndCenter(inputList);

        if (mode.contains(ObjectMode.Radius))
        {
            // step 2)
            //calculate number of pixels with value > 0 divided by max radius ^ 2 * PI
            calculateRadiusAndRoundness(inputList);
        }

        if (mode.contains(ObjectMode.Rotation)) {
            // step 3)
            //rotate object using PCA and calculate D1 & D2
            rotateObjectUsingPCAandCalculateD1D2Orientation(inputList);
        } else {
            // Without PCA, d1 and d2 are the box sides and count whole pixels, so a 5x1 row gives
            // 5; the PCA branch measures between pixel centres and gives 4.
            d1 = Math.max(boundingBox.width, boundingBox.height);
            d2 = Math.min(boundingBox.width, boundingBox.height);
            orientation = 0f;
        }

        if (mode.contains(ObjectMode.Border)) {
            // step 4)
            // followOutline
            borderList = RtFollowBorder.followPixelBorder(inputList, boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height);
            // step 5)
            calculateCircumferenceAndRegularity(inputList);
        } else {
            //no border requested, use an empty list
            borderList = new ArrayList<>();
        }

    }

    private void calculateRadiusAndRoundness(List<RtPixel3D> inputList) {
        double maxRadius2 = 0;
        for (RtPixel3D pixel : inputList) {
            double xx = pixel.x + 0.5 - centerPoint.x;
            double yy = pixel.y + 0.5 - centerPoint.y;
            double radius2 = xx * xx + yy * yy;
            if (radius2 > maxRadius2) {
                maxRadius2 = radius2;
            }
        }

        double area = inputList.size();
        double maxRadiusSQRT = Math.sqrt(maxRadius2);
        // Example: a single pixel sits on the centroid, so the radius is 0, the division gives
        // infinity and the clamp makes it 1. A 2x2 square has r² = 0.5 and 4 / 1.571 ≈ 2.55, also
        // clamped to 1.
        roundness = (float) (area / (Math.PI * maxRadiusSQRT * maxRadiusSQRT));
        if (roundness > 1.0f) {
            roundness = 1.0f;
        }
    }

    private void calculateWidhtHeightAndCenter(List<RtPixel3D> inputList) {
        if (inputList.isEmpty()) {
            boundingBox = new Rectangle(0, 0, 0, 0);
            centerPoint = new RtPixelFloat(0, 0);
        } else {
            int minX = Integer.MAX_VALUE;
            int maxX = 0;
            int minY = Integer.MAX_VALUE;
            int maxY = 0;
            int middleValue = 0;
            float centerX = 0;
            float centerY = 0;
            for (RtPixel3D pixel : inputList) {
                if (pixel.x < minX) {
                    minX = pixel.x;
                }
                if (pixel.x > maxX) {
                    maxX = pixel.x;
                }
                if (pixel.y < minY) {
                    minY = pixel.y;
                }
                if (pixel.y > maxY) {
                    maxY = pixel.y;
                }

                // Strict > keeps the first pixel with the maximum z, so later ties do not move
                // centerPixel.
                if (pixel.z > middleValue) {
                    middleValue = pixel.z;
                    centerPixel.x = pixel.x;
                    centerPixel.y = pixel.y;
                }

                centerX += pixel.x + 0.5;
                centerY += pixel.y + 0.5;
            }
            // Example: x values from 3 to 7 give x = 3 and width = 5.
            boundingBox = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
            centerPoint = new RtPixelFloat(centerX / inputList.size(), centerY / inputList.size());
        }

    }

    private void calculateCircumferenceAndRegularity(List<RtPixel3D> inputList) {
        if (borderList != null) {
            circumference = 0;
            for (int i = 1; i < borderList.size(); i++) {
                RtPixel3D pix1 = borderList.get(i - 1);
                RtPixel3D pix2 = borderList.get(i);
                // Manhattan distance between consecutive border points, so a diagonal step counts
                // 2; the closing step from the last point back to the first is not added.
                int val = Math.abs(pix1.x - pix2.x) + Math.abs(pix1.y - pix2.y);
                circumference += val;
            }

            double area = inputList.size();
            regularity = (float) (2 * Math.PI * Math.sqrt((area / Math.PI)) / circumference);

            // Set only for a positive circumference; otherwise it keeps its earlier value.
            if (circumference > 0) {
                areadivcirc = (float) area / (float) circumference;
            }
        }
    }

    private void rotateObjectUsingPCAandCalculateD1D2Orientation(List<RtPixel3D> inputList) {
        //Rotate object using PCA (Principal Component Analysis)

        // x1  y1
        // x2  y2
        // ..  ..

        // Create matrix for PCA analysis
        DenseMatrix mat = new DenseMatrix(inputList.size(), 2);
        // Rows are pixel centres relative to the centroid, so both columns have mean zero and PCA
        // needs no further centring.
        int matrixLine = 0;
        for (RtPixel3D pixel : inputList) {
            double x = pixel.x + 0.5 - centerPoint.x;
            double y = pixel.y + 0.5 - centerPoint.y;
            mat.set(matrixLine, 0, x);
            mat.set(matrixLine, 1, y);
            matrixLine++;
        }

        //Create PCA
        DenseVector[][] lu = createPCA(mat, 1);
        // Unit loading vector of the first component, which is the principal axis direction (x,
        // y).
        DenseVector tmpVec = lu[1][0];

        double x = tmpVec.get(0);
        double y = tmpVec.get(1);

        //x = cos(v)
        //y = -sin(v)
        if (x < 0) {
            x = x * -1;
            y = y * -1;
        }

        if (y < 0) {
            x = x * -1;
            y = y * -1;
        }

        // acos(-x) maps the axis to [0, 180] degrees. Example: axis (0.6, 0.8) gives about 126.9,
        // axis (0, 1) gives 90, and axis (1, 0) gives 180, which wraps to 0.
        double v = -1 * x;
        double vv = Math.acos(v);
        // acos yields [0, π] or NaN, so the else branch is reached only for NaN.
        if (vv >= 0) {
            orientation = (float) (vv / Math.PI * 180);
            if (orientation >= 180) {
                orientation -= 180;
            }

            if (orientation < 0) {
                orientation += 180;
            }
        } else {
            orientation = 0;
        }

        // Centred coordinates put the minimum at or below 0 and the maximum at or above 0, so
        // starting maxx and maxy at 0 leaves the spans unchanged.
        double minx = Integer.MAX_VALUE;
        double maxx = 0;
        double miny = Integer.MAX_VALUE;
        double maxy = 0;
        // With y >= 0, cos(vv) = -x and sin(vv) = y. So nx is minus the projection on the
        // principal axis and ny the projection on its perpendicular: d1 is the length along the
        // axis and d2 the length across it.
        double vk = Math.cos(vv);
        double vm = Math.sin(vv);
        //rotate

        for (RtPixel3D pixel : inputList) {
            double x1 = pixel.x + 0.5 - centerPoint.x;
            double y1 = pixel.y + 0.5 - centerPoint.y;
            double nx = x1 * vk - y1 * vm;
            double ny = y1 * vk + x1 * vm;
            if (nx < minx) {
                minx = nx;
            }

            if (nx > maxx) {
                maxx = nx;
            }

            if (ny < miny) {
                miny = ny;
            }

            if (ny > maxy) {
                maxy = ny;
            }
        }
        d1 = (float) (maxx - minx);
        if (d1 < 0) {
            d1 = 0;
        }

        d2 = (float) (maxy - miny);
        if (d2 < 0) {
            d2 = 0;
        }
    }

    /**
     * Extracts the first `first` components and deflates mat in place, so the caller's matrix
     * holds the residual afterwards. Scores are returned in lu[0] and loadings in lu[1].
     */
    private DenseVector[][] createPCA(DenseMatrix mat, int first) {
        DenseMatrix A = mat;

        double sumsqr = 0;
        for (int i = 0; i < A.numRows(); i++) {
            for (int j = 0; j < A.numColumns(); j++) {
                double s1 = A.get(i, j);
                sumsqr += s1 * s1;
            }
        }

        DenseVector[] ui = new DenseVector[first];
        DenseVector[] vi = new DenseVector[first];

        for (int k = 0; k < first; k++) {
            int nrow = A.numRows();

            DenseVector uk = ui[k] = new DenseVector(nrow);
            for (int i = 0; i < nrow; i++) {
                // The starting score for each row is the mean of its two columns.
                uk.set(i, (A.get(i, 0) + A.get(i, 1)) / 2);
            }

            DenseVector uj = new DenseVector(nrow);
            DenseVector vj = vi[k] = new DenseVector(A.numColumns());
            // Power iteration until the relative change of the score vector is small enough
            double ssr = 42;
            int nit = 0;
            // ssr starts above CONVCRITSQ, so the loop runs at least once.
            while (nit < NITMAX && ssr > CONVCRITSQ) {
                // Swapping the buffers keeps the previous score in uj for the change test against
                // the new score in uk, without allocating.
                DenseVector tmp = uj;
                uj = uk;
                uk = tmp;

                RtMatrixExtensions.transMult(vj, A, uj);
                double vjnorm = vj.norm(Vector.Norm.Two);
                vj.scale(1 / vjnorm);

                RtMatrixExtensions.mult(uk, A, vj);

                double diffsq = 0.0d;
                double normsq = 0.0d;
                double[] uiv = uj.getData();
                double[] ujv = uk.getData();

                for (int i = 0; i < nrow; i++) {
                    double n1 = ujv[i];
                    normsq += n1 * n1;
                    double n2 = n1 - uiv[i];
                    diffsq += n2 * n2;
                }
                // Squared norm of the change divided by the squared norm of the new score.
                ssr = diffsq / normsq;
                ++nit;
            }

            double sssresidual = 0d;
            for (int i = 0; i < A.numRows(); i++) {
                for (int j = 0; j < A.numColumns(); j++) {
                    // Deflation subtracts score times loading from A. ssx is the share of the
                    // total sum of squares that this removed: total 10 with residual 2 gives 0.8.
                    double xx = A.get(i, j) - uk.get(i) * vj.get(j);
                    A.set(i, j, xx);
                    double yy = A.get(i, j);
                    sssresidual += yy * yy;
                }
            }
            if (sumsqr == 0) {
                ssx = 1;
            } else {
                ssx = (float) ((sumsqr - sssresidual) / sumsqr);
            }
        }
        DenseVector[][] lu = new DenseVector[2][];
        lu[0] = ui;
        lu[1] = vi;
        return lu;
    }

    /**
     * Adds the bounding box origin to each border point, giving image coordinates as {x, y} pairs.
     */
    public int[][] getPath() {
        int[][] pos = new int[borderList.size()][2];
        for (int i = 0; i < borderList.size(); i++) {
            pos[i][0] = borderList.get(i).x + boundingBox.x;
            pos[i][1] = borderList.get(i).y + boundingBox.y;
        }
        return pos;
    }

    public Rectangle getBoundingBox() {
        return boundingBox;
    }

}
