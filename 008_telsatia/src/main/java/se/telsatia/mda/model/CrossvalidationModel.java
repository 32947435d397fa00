package se.telsatia.mda.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.math3.distribution.TDistribution;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.main.IniManager;

/**
 * A model that cross-validates each new component. The observations of the cross-validation
 * matrix are split into rounds by the chosen exclusion type; indxVector holds one array per round
 * with the left-out rows in ascending order, padded with -1 to the length of the largest round.
 */
public abstract class CrossvalidationModel extends AbstractMDAModel {
    /** Seed of the CV_RANDOM exclusion when no seed is given, so a recalculation repeats the rounds. */
    private static final long DEFAULT_RANDOM_SEED = 1;

    protected Vector<int[]> indxVector = null;
    protected int nr_groups = 7;
    protected boolean calc_ci = false;
    private byte crossvalidationType = CV_NONE;
    private boolean typeFull = false;
    private String cvCategoryName = null;
    private Long randomSeed = null;

    public CrossvalidationModel(DataSet dataSet, int[] Xindx, int[] Yindx, boolean calcPred) {
        super(dataSet, Xindx, Yindx, calcPred);
    }

    public CrossvalidationModel(RandomInputStream sessionstream, MapProperty p) throws IOException {
        super(sessionstream, p);
        crossvalidationType = p.getPropertyByte("cvtype", CV_NONE);
        nr_groups = p.getPropertyInt("cvgroups", 7);
        calc_ci = p.getPropertyBoolean("calcci", false);
        typeFull = p.getPropertyBoolean("cvfull", false);
        cvCategoryName = p.getPropertyStringUTF("cvcategory");
        // The seed is read only when it was saved; otherwise randomSeed stays null and CV_RANDOM
        // uses DEFAULT_RANDOM_SEED.
        if (p.hasProperty("randomseed")) {
            randomSeed = p.getPropertyLong("randomseed");
        }
        // Saved rounds are restored as they were, not rebuilt, so a loaded model keeps its rounds
        // even for CV_TRUE_RANDOM.
        int[][] rounds = p.getPropertyIntArray2d("cvindx", null);
        if (rounds != null) {
            indxVector = new Vector<>(Arrays.asList(rounds));
        }
    }

    /**
     * Sets the cross-validation of the model and builds the rounds from the current
     * cross-validation matrix. Type CV_NONE turns cross-validation off.
     */
    public void setCrossvalidation(byte type, int nr_groups, String cvCategoryName, boolean calcConfidenceInterval) {
        this.crossvalidationType = type;
        this.nr_groups = nr_groups;
        this.cvCategoryName = cvCategoryName;
        this.calc_ci = calcConfidenceInterval;
        // The rounds are rebuilt at once from the current matrix. The result is null for CV_NONE,
        // fewer than two rows, an unknown category or no usable round.
        indxVector = createIndexVector();
    }

    public byte getCrossvalidationType() {
        return crossvalidationType;
    }

    public int getNr_groups() {
        return nr_groups;
    }

    public String getCvCategoryName() {
        return cvCategoryName;
    }

    public boolean getCI() {
        return calc_ci;
    }

    /**
     * @return true for full cross-validation, where a complete sub-model is fitted for each round
     */
    public boolean isTypeFull() {
        return typeFull;
    }

    public void setType(boolean typeFull) {
        this.typeFull = typeFull;
    }

    public void setRandomSeed(Long randomSeed) {
        this.randomSeed = randomSeed;
    }

    /**
     * The rounds follow the observations, so they are built again when the model data is reset.
     * Rounds handed over without an exclusion type (as ModelContainer copies them) are kept.
     */
    @Override
    protected void resetCrossvalidation() {
        // Only rounds built from an exclusion type are rebuilt; with CV_NONE the rounds already
        // present are left alone.
        if (crossvalidationType != CV_NONE) {
            indxVector = createIndexVector();
        }
    }

    @Override
    protected void SaveModel(RandomOutputStream sessionstream) throws IOException {
        sessionstream.writePropertyByte("cvtype", crossvalidationType);
        sessionstream.writePropertyInt("cvgroups", nr_groups);
        sessionstream.writePropertyBoolean("calcci", calc_ci);
        sessionstream.writePropertyBoolean("cvfull", typeFull);
        if (cvCategoryName != null) {
            sessionstream.writePropertyStringUTF("cvcategory", cvCategoryName);
        }
        if (randomSeed != null) {
            sessionstream.writePropertyLong("randomseed", randomSeed);
        }
        if (indxVector != null) {
            sessionstream.writePropertyIntArray("cvindx", indxVector.toArray(new int[0][]));
        }
    }

    /**
     * Appends the cross-validation settings as rows of the information table.
     */
    protected void addCrossvalidationInfo(StringBuilder buf) {
        buf.append("<TR></TR><TR><TD>CV:</TD><TD>");
        // Without rounds, the information table shows no cross-validation, whatever type is set.
        if (indxVector == null) {
            buf.append(CV_NAME[CV_NONE]);
        } else {
            // A type outside the name table shows only full or partial.
            if (crossvalidationType > CV_NONE && crossvalidationType < CV_NAME.length) {
                buf.append(CV_NAME[crossvalidationType]);
                if (crossvalidationType == CV_CLASS && cvCategoryName != null) {
                    buf.append(" (").append(cvCategoryName).append(')');
                }
                buf.append(", ");
            }
            buf.append(typeFull ? "full" : "partial");
            buf.append("</TD></TR><TR><TD>CV rounds:</TD><TD>").append(indxVector.size());
        }
        buf.append("</TD></TR>");
    }

    /**
     * Cumulative cross-validated value over all rows of q2: 1 - prod(1 - q2_a).
     */
    protected double calc_cv_cum(ModelMatrix q2) {
        double prod = 1;
        // Example: q2 of 0.5 and 0.4 gives 1 - 0.5 * 0.6 = 0.7. With no rows the result is 0.
        for (int a = 0; a < q2.getN(); a++) {
            prod *= 1 - q2.getScalar(a);
        }
        return 1 - prod;
    }

    /**
     * Cumulative cross-validated value of variable v: the last row of q2var is the current
     * component, given in current; the rows before it are the earlier components.
     */
    protected double calc_cv_var_cum(DenseVector current, int v, ModelMatrix q2var) {
        double prod = 1 - current.get(v);
        // The loop stops before the last row, which current stands for. Example: current 0.2 and
        // one earlier 0.5 give 1 - 0.8 * 0.5 = 0.6.
        for (int a = 0; a < q2var.getN() - 1; a++) {
            prod *= 1 - q2var.getValue(a, v);
        }
        return 1 - prod;
    }

    /**
     * Value of one component from two cumulative values: what the component adds, cum - lastCum.
     * Without an earlier component the cumulative value is the component's own value.
     */
    protected DenseVector calc_invert_cum(DenseVector lastCum, DenseVector cum) {
        DenseVector ret = cum.copy();
        // A null lastCum, or one of a different size, leaves cum unchanged, as for the first
        // component.
        if (lastCum != null && lastCum.size() == cum.size()) {
            for (int i = 0; i < ret.size(); i++) {
                ret.set(i, cum.get(i) - lastCum.get(i));
            }
        }
        return ret;
    }

    /**
     * Jackknife confidence intervals of the last component. intervals holds, per round, one
     * vector for each target matrix in the same order; each vector is turned to the sign of the
     * full model's vector before the spread is taken. The half-width t(0.975, S-1) * SE is added
     * to the target matrix.
     */
    protected void calcConfidenceInterval(List<DenseVector[]> intervals, ModelMatrix[] targets) {
        int rounds = intervals.size();
        // With fewer than two rounds there is no spread and no degrees of freedom, so no interval
        // is added.
        if (rounds < 2) {
            return;
        }
        // Uses rounds - 1 degrees of freedom; for example, 7 rounds give t of about 2.447.
        double tValue = new TDistribution(rounds - 1).inverseCumulativeProbability(0.975);
        for (int t = 0; t < targets.length; t++) {
            DenseVector full = targets[t].getLastRM();
            if (full == null) {
                continue;
            }
            int k = full.size();
            List<DenseVector> vectors = new ArrayList<>(rounds);
            for (DenseVector[] round : intervals) {
                DenseVector v = round[t];
                if (v == null || v.size() != k) {
                    continue;
                }
                // A round whose vector points against the full model's vector is flipped, so a
                // sign change alone does not widen the spread. The flip works on a copy, leaving
                // the round's own vector unchanged.
                vectors.add(v.dot(full) < 0 ? v.copy().scale(-1) : v);
            }
            int s = vectors.size();
            // Rounds with a null vector or one of the wrong length are left out; fewer than two
            // that remain give no interval for this target.
            if (s < 2) {
                continue;
            }
            DenseVector mean = new DenseVector(k);
            for (DenseVector v : vectors) {
                mean.add(1.0 / s, v);
            }
            DenseVector ci = new DenseVector(k);
            for (int i = 0; i < k; i++) {
                double sum = 0;
                for (DenseVector v : vectors) {
                    double d = v.get(i) - mean.get(i);
                    sum += d * d;
                }
                // Jackknife standard error sqrt((s - 1) / s * sum of squared deviations). Example:
                // s = 4 and sum 0.02 give sqrt(0.015), about 0.122, times t.
                ci.set(i, tValue * Math.sqrt(sum * (s - 1) / s));
            }
            targets[t].addConfidenceInterval(ci);
        }
    }

    /**
     * @return the model observations of X with the data set transformations applied
     */
    protected AbstractMVmatrix getXorig(ProgressManager manager) {
        AbstractDataMatrix xin = dataSet.getMatrix(DataSet.XTR);
        AbstractMVmatrix x = xin.subMatrix(manager, null, Xindx, null, IniManager.getModelDataType());
        xin.applyTransformations(x, manager);
        return x;
    }

    /**
     * @return the model observations of Y with only the reversible pre-processing (centering and
     *         scaling) applied, the same that is applied to predicted Y
     */
    protected AbstractMVmatrix getYorigReversibleOnly(ProgressManager manager) {
        AbstractMVmatrix y = dataSet.getMatrix(DataSet.YTR).subMatrix(manager, null, Xindx, Yindx, IniManager.getModelDataType());
        Y.applyTransformations(y, manager, false, true);
        return y;
    }

    /**
     * @return the transformation of the given tree type on the data set Y, or null
     */
    protected AbstractTransform getYtransformationByType(int type) {
        return dataSet.getMatrix(DataSet.YTR).getTransformationByType(type);
    }

    protected abstract AbstractCVResults createResults(Case dsCase, AbstractDataMatrix x, AbstractDataMatrix y) throws Exception;

    /**
     * @return the matrix whose observations are split into cross-validation rounds
     */
    protected abstract AbstractMVmatrix getCvMatrix();

    /**
     * Builds the rounds of the current exclusion type, or null for no cross-validation.
     */
    private Vector<int[]> createIndexVector() {
        AbstractMVmatrix cvMatrix = getCvMatrix();
        if (crossvalidationType == CV_NONE || cvMatrix == null) {
            return null;
        }
        int n = cvMatrix.getN();
        // A single observation cannot be split into rows to fit on and rows to leave out.
        if (n < 2) {
            return null;
        }
        // The number of rounds is clamped to 2..n. With n 5, nr_groups 7 gives 5 rounds, and
        // nr_groups 1 gives 2.
        int groups = Math.max(2, Math.min(nr_groups, n));
        int[] group = new int[n];
        switch (crossvalidationType) {
            case CV_GROUP:
                for (int i = 0; i < n; i++) {
                    // Contiguous blocks. With n 10 and 3 groups, rows 0-3, 4-6 and 7-9 go to
                    // groups 0, 1 and 2. The long cast keeps i * groups from overflowing.
                    group[i] = (int) ((long) i * groups / n);
                }
                break;
            case CV_CLASS:
                InnerColumnClass category = cvCategoryName != null ? getClassByName(cvCategoryName) : null;
                if (category == null) {
                    return null;
                }
                int[] nref = cvMatrix.getNref();
                // Here the number of rounds comes from the largest class value, not from
                // nr_groups. Each value is used as a round index, so it must be 0 or more.
                groups = 0;
                for (int i = 0; i < n; i++) {
                    // When nref is present, it gives the row each class value is read from;
                    // otherwise the matrix row itself is used.
                    group[i] = category.getValueShort(nref != null ? nref[i] : i);
                    groups = Math.max(groups, group[i] + 1);
                }
                break;
            case CV_RANDOM:
            case CV_TRUE_RANDOM:
                // CV_RANDOM is seeded, so a rebuild repeats the same rounds. CV_TRUE_RANDOM
                // differs on every build.
                Random random = crossvalidationType == CV_TRUE_RANDOM ? new Random()
                        : new Random(randomSeed != null ? randomSeed : DEFAULT_RANDOM_SEED);
                int[] order = new int[n];
                for (int i = 0; i < n; i++) {
                    order[i] = i;
                }
                // Fisher-Yates shuffle of the row order. Dealing the shuffled rows in turn keeps
                // round sizes within one row of each other.
                for (int i = n - 1; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    int tmp = order[i];
                    order[i] = order[j];
                    order[j] = tmp;
                }
                for (int i = 0; i < n; i++) {
                    group[order[i]] = i % groups;
                }
                break;
            case CV_LOOCV:
                // One row per round; nr_groups is not used.
                groups = n;
                for (int i = 0; i < n; i++) {
                    group[i] = i;
                }
                break;
            case CV_STRATIFIED:
                // The stratum of an observation is its largest Y column, its class in PLS-DA.
                // The observations of each stratum are dealt in turn over the rounds.
                int k = cvMatrix.getK();
                List<List<Integer>> strata = new ArrayList<>();
                // There is always at least one stratum, so a matrix without columns puts every row
                // in stratum 0.
                for (int c = 0; c < Math.max(k, 1); c++) {
                    strata.add(new ArrayList<>());
                }
                for (int i = 0; i < n; i++) {
                    int best = 0;
                    for (int c = 1; c < k; c++) {
                        // Strict comparison, so a tie keeps the earlier column.
                        if (cvMatrix.getValue(i, c) > cvMatrix.getValue(i, best)) {
                            best = c;
                        }
                    }
                    strata.get(best).add(i);
                }
                int next = 0;
                // next carries on from one stratum to the next, so round sizes still differ by at
                // most one.
                for (List<Integer> stratum : strata) {
                    for (int i : stratum) {
                        group[i] = next++ % groups;
                    }
                }
                break;
            case CV_EVEN:
            default:
                for (int i = 0; i < n; i++) {
                    // Interleaved. With n 10 and 3 groups the rounds are {0,3,6,9}, {1,4,7} and
                    // {2,5,8}.
                    group[i] = i % groups;
                }
                break;
        }
        int[] size = new int[groups];
        int max = 0;
        for (int i = 0; i < n; i++) {
            // max is the size of the largest round, the length every round array is padded to.
            max = Math.max(max, ++size[group[i]]);
        }
        Vector<int[]> rounds = new Vector<>();
        for (int g = 0; g < groups; g++) {
            // Skips empty rounds, and a round holding every row, which would leave nothing to fit
            // on.
            if (size[g] == 0 || size[g] == n) {
                continue;
            }
            int[] round = new int[max];
            Arrays.fill(round, -1);
            int pos = 0;
            for (int i = 0; i < n; i++) {
                if (group[i] == g) {
                    round[pos++] = i;
                }
            }
            rounds.add(round);
        }
        // With no usable round there is no cross-validation.
        return rounds.isEmpty() ? null : rounds;
    }
}
