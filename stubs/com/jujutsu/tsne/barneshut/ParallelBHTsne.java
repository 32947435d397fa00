/*
 * Stands in for the t-SNE library's multi-threaded Barnes-Hut t-SNE
 * com.jujutsu.tsne.barneshut.ParallelBHTsne (not served by any registry). It computes a real
 * t-SNE embedding: optional PCA of the input, Gaussian input similarities over the nearest
 * neighbours of each point (found with a vantage-point tree) tuned to the perplexity, and
 * gradient descent with momentum, gains and early exaggeration, where the repulsive forces come
 * from a space-partitioning tree over the embedding (Barnes-Hut, accuracy theta; theta 0 is
 * exact). The forces of the points are computed in parallel.
 */
package com.jujutsu.tsne.barneshut;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

import com.jujutsu.tsne.TSne;
import com.jujutsu.tsne.TSneConfiguration;

/**
 * Computes the embedding in one call: tsne normalises the input, builds the sparse symmetric input
 * similarities once, then runs gradient steps that rebuild the space tree from the current
 * embedding each time, while the embedding, the gains and the last update carry over from step to
 * step. Unlike the library, which rejects a perplexity too large for the number of points and ends
 * the exaggeration phase at a fixed iteration, this stub lowers the perplexity and ties the length
 * of that phase to the iteration budget.
 */
public class ParallelBHTsne implements TSne {

    private static final double LEARNING_RATE = 200;
    private static final double EXAGGERATION = 12;
    private static final double INITIAL_MOMENTUM = 0.5;
    private static final double FINAL_MOMENTUM = 0.8;
    private static final int MAX_EXAGGERATION_ITER = 250;

    private final Random random = new Random();

    @Override
    public double[][] tsne(TSneConfiguration config) {
        double[][] input = config.getInput();
        int n = input.length;
        int noDims = config.getOutputDims();
        double[][] y = new double[n][noDims];
        if (n < 2) {
            return y;
        }
        double[][] x = config.usePca() && config.getInitialDims() > 0 && config.getInitialDims() < input[0].length
                ? pca(input, config.getInitialDims()) : copy(input);
        normalize(x);

        // For 11 points and perplexity 30 this gives k = min(10, max(1, 90)) = 10 neighbours and
        // uses perplexity 10 in place of 30; the library instead refuses a perplexity whose
        // three-fold exceeds n - 1, where this stub lowers it to the neighbour count and carries
        // on.
        int k = (int) Math.min(n - 1, Math.max(1, Math.floor(3 * config.getPerplexity())));
        double perplexity = Math.min(config.getPerplexity(), k);
        if (!config.silent()) {
            System.out.println("t-SNE: " + n + " points, " + x[0].length + " dimensions, perplexity " + perplexity);
        }
        SparseMatrix p = inputSimilarities(x, k, perplexity);

        for (double[] row : y) {
            for (int d = 0; d < noDims; d++) {
                row[d] = random.nextGaussian() * 1e-4;
            }
        }
        double[][] gradient = new double[n][noDims];
        double[][] update = new double[n][noDims];
        double[][] gains = new double[n][noDims];
        for (double[] row : gains) {
            Arrays.fill(row, 1.0);
        }
        int maxIter = config.getMaxIter();
        // With maxIter 400 the exaggeration and the low momentum last min(250, 100) = 100
        // iterations, and with maxIter below 4 there is no such phase at all, so the run starts at
        // exaggeration 1 and the final momentum; the library ends both at iteration 250 whatever
        // the budget.
        int exaggerationIter = Math.min(MAX_EXAGGERATION_ITER, maxIter / 4);
        double exaggeration = exaggerationIter > 0 ? EXAGGERATION : 1;
        double momentum = exaggerationIter > 0 ? INITIAL_MOMENTUM : FINAL_MOMENTUM;
        for (int iter = 0; iter < maxIter; iter++) {
            if (iter == exaggerationIter) {
                exaggeration = 1;
                momentum = FINAL_MOMENTUM;
            }
            double sumQ = gradient(p, y, config.getTheta(), exaggeration, gradient);
            for (int i = 0; i < n; i++) {
                for (int d = 0; d < noDims; d++) {
                    boolean sameSign = Math.signum(gradient[i][d]) == Math.signum(update[i][d]);
                    gains[i][d] = Math.max(0.01, sameSign ? gains[i][d] * 0.8 : gains[i][d] + 0.2);
                    update[i][d] = momentum * update[i][d] - LEARNING_RATE * gains[i][d] * gradient[i][d];
                    y[i][d] += update[i][d];
                }
            }
            center(y);
            if (!config.silent() && config.printError() && (iter % 50 == 0 || iter == maxIter - 1)) {
                System.out.println("t-SNE iteration " + iter + ": error is " + cost(p, y, sumQ));
            }
        }
        return y;
    }

    /**
     * Attractive forces from the input similarities and repulsive forces from the tree; the
     * gradient is written into gradient. Returns the normalisation sum of the output similarities.
     */
    private static double gradient(SparseMatrix p, double[][] y, double theta, double exaggeration,
            double[][] gradient) {
        int n = y.length;
        int noDims = y[0].length;
        SpaceTree tree = new SpaceTree(y);
        double[][] repulsive = new double[n][noDims];
        double[] sumQ = new double[n];
        IntStream.range(0, n).parallel().forEach(i -> {
            sumQ[i] = tree.nonEdgeForces(i, theta, repulsive[i]);
            double[] attractive = new double[noDims];
            for (int e = p.rowStart[i]; e < p.rowStart[i + 1]; e++) {
                int j = p.column[e];
                double q = 1;
                for (int d = 0; d < noDims; d++) {
                    double diff = y[i][d] - y[j][d];
                    q += diff * diff;
                }
                double force = exaggeration * p.value[e] / q;
                for (int d = 0; d < noDims; d++) {
                    attractive[d] += force * (y[i][d] - y[j][d]);
                }
            }
            System.arraycopy(attractive, 0, gradient[i], 0, noDims);
        });
        double totalQ = 0;
        for (double q : sumQ) {
            totalQ += q;
        }
        for (int i = 0; i < n; i++) {
            for (int d = 0; d < noDims; d++) {
                gradient[i][d] -= repulsive[i][d] / totalQ;
            }
        }
        return totalQ;
    }

    /**
     * Kullback-Leibler divergence of the output similarities from the input similarities, over the
     * pairs with an input similarity.
     */
    private static double cost(SparseMatrix p, double[][] y, double sumQ) {
        double c = 0;
        for (int i = 0; i < y.length; i++) {
            for (int e = p.rowStart[i]; e < p.rowStart[i + 1]; e++) {
                int j = p.column[e];
                double dist = 0;
                for (int d = 0; d < y[i].length; d++) {
                    double diff = y[i][d] - y[j][d];
                    dist += diff * diff;
                }
                double q = (1 / (1 + dist)) / sumQ;
                c += p.value[e] * Math.log((p.value[e] + Double.MIN_VALUE) / (q + Double.MIN_VALUE));
            }
        }
        return c;
    }

    /**
     * Symmetric joint input similarities over the k nearest neighbours of each point, the
     * conditional Gaussian of each point tuned to the perplexity.
     */
    private static SparseMatrix inputSimilarities(double[][] x, int k, double perplexity) {
        int n = x.length;
        VpTree tree = new VpTree(x);
        int[][] neighbours = new int[n][];
        double[][] conditional = new double[n][];
        IntStream.range(0, n).parallel().forEach(i -> {
            int[] nearest = tree.search(i, k);
            double[] dist = new double[nearest.length];
            for (int j = 0; j < nearest.length; j++) {
                dist[j] = squaredDistance(x[i], x[nearest[j]]);
            }
            neighbours[i] = nearest;
            conditional[i] = gaussian(dist, perplexity);
        });

        // P + P' as rows of (column, value), then normalised to sum 1
        int[] count = new int[n];
        for (int i = 0; i < n; i++) {
            count[i] += neighbours[i].length;
            for (int j : neighbours[i]) {
                count[j]++;
            }
        }
        int[][] columns = new int[n][];
        double[][] values = new double[n][];
        for (int i = 0; i < n; i++) {
            columns[i] = new int[count[i]];
            values[i] = new double[count[i]];
        }
        int[] fill = new int[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < neighbours[i].length; j++) {
                int other = neighbours[i][j];
                double v = conditional[i][j];
                columns[i][fill[i]] = other;
                values[i][fill[i]++] = v;
                columns[other][fill[other]] = i;
                values[other][fill[other]++] = v;
            }
        }
        int[] rowStart = new int[n + 1];
        int[][] mergedColumns = new int[n][];
        double[][] mergedValues = new double[n][];
        double total = 0;
        for (int i = 0; i < n; i++) {
            Integer[] order = new Integer[count[i]];
            for (int e = 0; e < order.length; e++) {
                order[e] = e;
            }
            final int row = i;
            Arrays.sort(order, (a, b) -> Integer.compare(columns[row][a], columns[row][b]));
            int[] c = new int[order.length];
            double[] v = new double[order.length];
            int size = 0;
            for (int e : order) {
                if (size > 0 && c[size - 1] == columns[i][e]) {
                    v[size - 1] += values[i][e];
                } else {
                    c[size] = columns[i][e];
                    v[size++] = values[i][e];
                }
            }
            mergedColumns[i] = Arrays.copyOf(c, size);
            mergedValues[i] = Arrays.copyOf(v, size);
            rowStart[i + 1] = rowStart[i] + size;
            for (int e = 0; e < size; e++) {
                total += v[e];
            }
        }
        SparseMatrix p = new SparseMatrix(rowStart);
        for (int i = 0; i < n; i++) {
            for (int e = 0; e < mergedColumns[i].length; e++) {
                p.column[rowStart[i] + e] = mergedColumns[i][e];
                p.value[rowStart[i] + e] = mergedValues[i][e] / total;
            }
        }
        return p;
    }

    /**
     * Conditional probabilities exp(-beta d) / sum over the squared distances d, beta found by
     * bisection so that the entropy equals log(perplexity).
     */
    private static double[] gaussian(double[] dist, double perplexity) {
        double[] prob = new double[dist.length];
        double beta = 1;
        double minBeta = -Double.MAX_VALUE;
        double maxBeta = Double.MAX_VALUE;
        double target = Math.log(perplexity);
        for (int iter = 0; iter < 200; iter++) {
            double sum = Double.MIN_VALUE;
            for (int j = 0; j < dist.length; j++) {
                prob[j] = Math.exp(-beta * dist[j]);
                sum += prob[j];
            }
            double entropy = 0;
            for (int j = 0; j < dist.length; j++) {
                entropy += beta * dist[j] * prob[j];
            }
            entropy = entropy / sum + Math.log(sum);
            double diff = entropy - target;
            for (int j = 0; j < dist.length; j++) {
                prob[j] /= sum;
            }
            if (Math.abs(diff) < 1e-5) {
                break;
            }
            if (diff > 0) {
                minBeta = beta;
                beta = maxBeta == Double.MAX_VALUE ? beta * 2 : (beta + maxBeta) / 2;
            } else {
                maxBeta = beta;
                beta = minBeta == -Double.MAX_VALUE ? beta / 2 : (beta + minBeta) / 2;
            }
        }
        return prob;
    }

    /**
     * Projects the centred input onto its first dims principal components.
     */
    private static double[][] pca(double[][] input, int dims) {
        double[][] x = copy(input);
        center(x);
        int k = x[0].length;
        double[][] cov = new double[k][k];
        for (double[] row : x) {
            for (int a = 0; a < k; a++) {
                if (row[a] != 0) {
                    for (int b = a; b < k; b++) {
                        cov[a][b] += row[a] * row[b];
                    }
                }
            }
        }
        for (int a = 0; a < k; a++) {
            for (int b = 0; b < a; b++) {
                cov[a][b] = cov[b][a];
            }
        }
        EigenDecomposition evd = new EigenDecomposition(new Array2DRowRealMatrix(cov, false));
        double[] eigenvalues = evd.getRealEigenvalues();
        Integer[] order = new Integer[k];
        for (int i = 0; i < k; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Double.compare(eigenvalues[b], eigenvalues[a]));
        double[][] components = new double[dims][];
        for (int c = 0; c < dims; c++) {
            components[c] = evd.getEigenvector(order[c]).toArray();
        }
        double[][] scores = new double[x.length][dims];
        for (int i = 0; i < x.length; i++) {
            for (int c = 0; c < dims; c++) {
                double s = 0;
                for (int a = 0; a < k; a++) {
                    s += x[i][a] * components[c][a];
                }
                scores[i][c] = s;
            }
        }
        return scores;
    }

    /**
     * Centres the columns and scales by the largest absolute value, so the distances keep a range
     * the bisection handles.
     */
    private static void normalize(double[][] x) {
        center(x);
        double max = 0;
        for (double[] row : x) {
            for (double v : row) {
                max = Math.max(max, Math.abs(v));
            }
        }
        if (max > 0) {
            for (double[] row : x) {
                for (int d = 0; d < row.length; d++) {
                    row[d] /= max;
                }
            }
        }
    }

    private static void center(double[][] x) {
        int k = x[0].length;
        double[] mean = new double[k];
        for (double[] row : x) {
            for (int d = 0; d < k; d++) {
                mean[d] += row[d];
            }
        }
        for (double[] row : x) {
            for (int d = 0; d < k; d++) {
                row[d] -= mean[d] / x.length;
            }
        }
    }

    private static double[][] copy(double[][] x) {
        double[][] c = new double[x.length][];
        for (int i = 0; i < x.length; i++) {
            c[i] = x[i].clone();
        }
        return c;
    }

    private static double squaredDistance(double[] a, double[] b) {
        double sum = 0;
        for (int d = 0; d < a.length; d++) {
            double diff = a[d] - b[d];
            sum += diff * diff;
        }
        return sum;
    }

    /**
     * Rows of (column, value) pairs; row i holds entries rowStart[i] to rowStart[i + 1] - 1.
     */
    private static class SparseMatrix {
        final int[] rowStart;
        final int[] column;
        final double[] value;

        SparseMatrix(int[] rowStart) {
            this.rowStart = rowStart;
            column = new int[rowStart[rowStart.length - 1]];
            value = new double[column.length];
        }
    }

    /**
     * Vantage-point tree over the input rows for the nearest neighbour search.
     */
    private static class VpTree {
        private final double[][] x;
        private final int[] items;
        private final int[] left;
        private final int[] right;
        private final double[] threshold;
        private final int root;
        private int nodes;

        VpTree(double[][] x) {
            this.x = x;
            int n = x.length;
            items = new int[n];
            left = new int[n];
            right = new int[n];
            threshold = new double[n];
            int[] order = new int[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            root = build(order, 0, n, new Random(1));
        }

        /**
         * Node of order[lower, upper): a random vantage point, the nearer half on the left and the
         * farther half on the right of the median distance.
         */
        private int build(int[] order, int lower, int upper, Random random) {
            if (upper == lower) {
                return -1;
            }
            int node = nodes++;
            int pick = lower + random.nextInt(upper - lower);
            swap(order, lower, pick);
            items[node] = order[lower];
            if (upper - lower > 1) {
                double[] vantage = x[order[lower]];
                int median = (lower + 1 + upper) / 2;
                select(order, lower + 1, upper, median, vantage);
                threshold[node] = Math.sqrt(squaredDistance(vantage, x[order[median]]));
                left[node] = build(order, lower + 1, median, random);
                right[node] = build(order, median, upper, random);
            } else {
                left[node] = -1;
                right[node] = -1;
            }
            return node;
        }

        /**
         * Partial sort of order[lower, upper) so that position nth holds the element of that rank by
         * distance to the vantage point.
         */
        private void select(int[] order, int lower, int upper, int nth, double[] vantage) {
            int lo = lower;
            int hi = upper - 1;
            while (lo < hi) {
                double pivot = squaredDistance(vantage, x[order[(lo + hi) >>> 1]]);
                int i = lo;
                int j = hi;
                while (i <= j) {
                    while (squaredDistance(vantage, x[order[i]]) < pivot) {
                        i++;
                    }
                    while (squaredDistance(vantage, x[order[j]]) > pivot) {
                        j--;
                    }
                    if (i <= j) {
                        swap(order, i++, j--);
                    }
                }
                if (nth <= j) {
                    hi = j;
                } else if (nth >= i) {
                    lo = i;
                } else {
                    break;
                }
            }
        }

        private static void swap(int[] a, int i, int j) {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }

        /**
         * The k rows nearest to row target, itself left out, nearest first.
         */
        int[] search(int target, int k) {
            int[] best = new int[k];
            double[] bestDist = new double[k];
            Arrays.fill(bestDist, Double.MAX_VALUE);
            int[] found = { 0 };
            double[] tau = { Double.MAX_VALUE };
            search(root, target, k, best, bestDist, found, tau);
            return Arrays.copyOf(best, found[0]);
        }

        private void search(int node, int target, int k, int[] best, double[] bestDist, int[] found, double[] tau) {
            if (node < 0) {
                return;
            }
            double dist = Math.sqrt(squaredDistance(x[items[node]], x[target]));
            if (items[node] != target && dist < tau[0]) {
                int pos = Math.min(found[0], k - 1);
                while (pos > 0 && bestDist[pos - 1] > dist) {
                    best[pos] = best[pos - 1];
                    bestDist[pos] = bestDist[pos - 1];
                    pos--;
                }
                best[pos] = items[node];
                bestDist[pos] = dist;
                if (found[0] < k) {
                    found[0]++;
                }
                if (found[0] == k) {
                    tau[0] = bestDist[k - 1];
                }
            }
            if (left[node] < 0 && right[node] < 0) {
                return;
            }
            if (dist < threshold[node]) {
                if (dist - tau[0] <= threshold[node]) {
                    search(left[node], target, k, best, bestDist, found, tau);
                }
                if (dist + tau[0] >= threshold[node]) {
                    search(right[node], target, k, best, bestDist, found, tau);
                }
            } else {
                if (dist + tau[0] >= threshold[node]) {
                    search(right[node], target, k, best, bestDist, found, tau);
                }
                if (dist - tau[0] <= threshold[node]) {
                    search(left[node], target, k, best, bestDist, found, tau);
                }
            }
        }
    }

    /**
     * Space-partitioning tree over the embedding: each cell splits in two along every dimension
     * and keeps the number and centre of mass of its points.
     */
    private static class SpaceTree {
        private static final int MAX_DEPTH = 50;

        private final double[][] y;
        private final Cell root;

        SpaceTree(double[][] y) {
            this.y = y;
            int dims = y[0].length;
            double[] min = new double[dims];
            double[] max = new double[dims];
            Arrays.fill(min, Double.MAX_VALUE);
            Arrays.fill(max, -Double.MAX_VALUE);
            for (double[] point : y) {
                for (int d = 0; d < dims; d++) {
                    min[d] = Math.min(min[d], point[d]);
                    max[d] = Math.max(max[d], point[d]);
                }
            }
            double[] center = new double[dims];
            double[] width = new double[dims];
            for (int d = 0; d < dims; d++) {
                center[d] = (min[d] + max[d]) / 2;
                width[d] = Math.max(max[d] - center[d], 1e-5) + 1e-5;
            }
            root = new Cell(center, width);
            for (int i = 0; i < y.length; i++) {
                root.insert(i, 0);
            }
        }

        /**
         * Repulsive force on point i, added into force unnormalised; returns its part of the
         * normalisation sum.
         */
        double nonEdgeForces(int i, double theta, double[] force) {
            return root.nonEdgeForces(i, theta, force);
        }

        private class Cell {
            private final double[] center;
            private final double[] width;
            private final double[] centerOfMass;
            private int size;
            private int point = -1;
            private Cell[] children;

            Cell(double[] center, double[] width) {
                this.center = center;
                this.width = width;
                centerOfMass = new double[center.length];
            }

            void insert(int i, int depth) {
                double[] p = y[i];
                size++;
                for (int d = 0; d < p.length; d++) {
                    centerOfMass[d] += (p[d] - centerOfMass[d]) / size;
                }
                if (children == null) {
                    if (point < 0) {
                        point = i;
                        return;
                    }
                    if (depth >= MAX_DEPTH || Arrays.equals(y[point], p)) {
                        // equal points stay together in one leaf
                        return;
                    }
                    split(depth);
                }
                childFor(p).insert(i, depth + 1);
            }

            private void split(int depth) {
                int dims = center.length;
                children = new Cell[1 << dims];
                for (int c = 0; c < children.length; c++) {
                    double[] childCenter = new double[dims];
                    double[] childWidth = new double[dims];
                    for (int d = 0; d < dims; d++) {
                        childWidth[d] = width[d] / 2;
                        childCenter[d] = center[d] + (((c >> d) & 1) == 1 ? childWidth[d] : -childWidth[d]);
                    }
                    children[c] = new Cell(childCenter, childWidth);
                }
                // the points held so far in this leaf move down; they all sit at y[point]
                int held = point;
                int count = size - 1;
                point = -1;
                Cell child = childFor(y[held]);
                for (int c = 0; c < count; c++) {
                    child.insertAt(held, y[held]);
                }
            }

            /**
             * Adds count of a point at location p to this leaf without splitting it.
             */
            private void insertAt(int i, double[] p) {
                size++;
                for (int d = 0; d < p.length; d++) {
                    centerOfMass[d] += (p[d] - centerOfMass[d]) / size;
                }
                if (point < 0) {
                    point = i;
                }
            }

            private Cell childFor(double[] p) {
                int index = 0;
                for (int d = 0; d < center.length; d++) {
                    if (p[d] > center[d]) {
                        index |= 1 << d;
                    }
                }
                return children[index];
            }

            double nonEdgeForces(int i, double theta, double[] force) {
                if (size == 0) {
                    return 0;
                }
                double[] p = y[i];
                double dist = 0;
                for (int d = 0; d < p.length; d++) {
                    double diff = p[d] - centerOfMass[d];
                    dist += diff * diff;
                }
                double maxWidth = 0;
                for (double w : width) {
                    maxWidth = Math.max(maxWidth, 2 * w);
                }
                if (children == null || maxWidth * maxWidth < theta * theta * dist) {
                    int count = size;
                    if (children == null && dist == 0) {
                        // a leaf at the point itself: the point is not its own neighbour
                        count--;
                    }
                    if (count <= 0) {
                        return 0;
                    }
                    double q = 1 / (1 + dist);
                    double mult = count * q;
                    double sumQ = mult;
                    mult *= q;
                    for (int d = 0; d < p.length; d++) {
                        force[d] += mult * (p[d] - centerOfMass[d]);
                    }
                    return sumQ;
                }
                double sumQ = 0;
                for (Cell child : children) {
                    sumQ += child.nonEdgeForces(i, theta, force);
                }
                return sumQ;
            }
        }
    }
}
