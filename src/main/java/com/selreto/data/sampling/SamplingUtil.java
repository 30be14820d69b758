/*
 * Static helpers for sampling from conditional linear Gaussians and discrete tables.
 * choleskyDecompose factors a covariance, sampleGaussian uses that factor to draw a correlated
 * normal vector, normalizeHead instantiates a head variable and rescales the resulting table, and
 * sampleState draws a discrete state from cumulative weights. Each instance also keeps a
 * per-instance cache of Cholesky factors keyed by node, index and state, with the node and index
 * combined through stride.
 */
package com.selreto.data.sampling;

import com.selreto.CLGaussian;
import com.selreto.License;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.inference.Evidence;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SamplingUtil {

    /**
     * Multiplier that separates index values in cacheKey; two node/index pairs share a key unless
     * stride exceeds every node index.
     */
    private int stride;
    /**
     * Outer key comes from cacheKey; inner key is the discrete state.
     */
    private Map<Integer, Map<Integer, double[][]>> cache = new HashMap<Integer, Map<Integer, double[][]>>();

    /**
     * Computes mean + L z, where z is a vector of standard normals and L is the lower-triangular
     * cholesky factor. It writes each component into value for its head variable, with the time
     * shifted by addToOffset. Means are read through getMean(0, i).
     */
    public static boolean sampleGaussian(CLGaussian cgf, int index, double[][] cholesky, Evidence value, Integer addToOffset, Random rng) {
        // ... Draw from distribution
        int count = cgf.getSortedContinuousHead().size();
        double[] mean = new double[count];
        for (int i = 0; i < mean.length; i++) {
            mean[i] = cgf.getMean(0, i);
        }

        double second = Double.NaN;
        boolean hasSecond = false;

        final double UniformMin = -1.0, UniformMax = 1.0;

        // mean is updated in place column by column. Because L is lower triangular, only entries j
        // >= i receive z_i times L[j][i].
        for (int i = 0; i < mean.length; i++) {

            double factor;
            if (hasSecond) {
                factor = second;
                hasSecond = false;
            }
            else {
                double s;
                double w;
                double r;
                Pair<Double, Double> p = new Pair<Double, Double>();
                // Polar method: draw points uniformly in the square [-1,1]² until one falls inside
                // the unit circle, excluding the origin. Then w·sqrt(-2 ln r / r) and s·sqrt(-2 ln
                // r / r) are two independent standard normals, and the second is kept for the next
                // i.
                do {
                    w = (UniformMin + (rng.nextDouble() * (UniformMax - UniformMin)));
                    s = (UniformMin + (rng.nextDouble() * (UniformMax - UniformMin)));
                    r = w * w + s * s;
                } while (!(r <= 1.0 && r > 0.0));

                double v;
                if (isNegativeInfinity(v = Math.log(r))) {
                    p.first = 0.0;
                    p.second = 0.0;
                }
                else {
                    v = Math.sqrt(-2 * v / r);
                    p.first = v * w;
                    p.second = v * s;
                }

                factor = p.first;
                second = p.second;
                hasSecond = true;
            }

            for (int j = i; j < mean.length; j++) {
                mean[j] += factor * cholesky[j][i];
            }
        }

        for (int i = 0; i < count; i++) {

            VariableContext c = cgf.getSortedContinuousHead().get(i);
            Variable v = c.getVariable();
            Integer t = c.getTime();
            // Contexts without a time keep null; otherwise time 1 with addToOffset 3 is written at
            // time 4.
            if (t != null) {
                t += addToOffset;
            }
            value.set(v, mean[i], t);
        }
        return true;
    }

    // ... Returns the lower triangular matrix of the Cholesky decomposition
    static double[][] choleskyDecompose(CLGaussian cgf, int index, ValueHolder<Boolean> positiveDefinite) {
        // Row-by-row Cholesky: for j < i, L[i][j] = (cov(i,j) − Σ_{k<j} L[j][k]·L[i][k]) /
        // L[j][j]. Meanwhile s accumulates the squares of row i, so that L[i][i] = sqrt(cov(i,i) −
        // s).
        double s;
        int count = cgf.getSortedContinuousHead().size();
        double[][] cholesky = new double[count][];

        positiveDefinite.value = true;

        for (int i = 0; i < count; i++) {
            cholesky[i] = new double[count];
        }

        for (int i = 0; i < count; i++) {
            double[] row = cholesky[i];
            s = 0.0;

            for (int j = 0; j < i; j++) {
                double[] otherRow = cholesky[j];
                double d = 0.0;
                for (int k = 0; k < j; k++) {
                    d += otherRow[k] * row[k];
                }
                s += (row[j] = (cgf.getCovariance(0, i, j) - d) / cholesky[j][j]) * row[j];
            }
            s = cgf.getCovariance(0, i, i) - s;
            // A pivot at or below zero clears positiveDefinite for the rest of the loop and is
            // clamped to 0 before the square root. For example, covariance [[4,2],[2,1]] gives L00
            // = 2, L10 = 1 and pivot 1 − 1 = 0, so L11 = 0 and the flag ends false.
            positiveDefinite.value = positiveDefinite.value && s > 0.0;
            cholesky[i][i] = Math.sqrt(Math.max(s, 0.0));
            for (int ii = i + 1; ii < count; ii++) {
                cholesky[i][ii] = 0.0;
            }
        }
        return cholesky;
    }

    public SamplingUtil(int stride) {
        super();
        this.stride = stride;
    }

    /**
     * Stores the factor under the node/index key and the state, replacing any factor already
     * stored there.
     */
    public void store(Node node, int index, int state, double[][] cholesky) {

        int key = cacheKey(node, index);
        Map<Integer, double[][]> map;
        if ((map = cache.get(key)) == null) {
            map = new HashMap<Integer, double[][]>();
            cache.put(key, map);
        }
        map.put(state, cholesky);
    }

    /**
     * With stride 10, node index 3 and index 2, this returns 23.
     */
    private int cacheKey(Node node, int index) {
        return index * stride + node.getIndex();
    }

    /**
     * The output is cleared first so a miss never leaves a stale array. The method returns true
     * only when a factor exists for both the key and the state.
     */
    public boolean tryGetCached(Node node, int index, int state, ValueHolder<double[][]> cholesky) {
        cholesky.value = null;
        int key = cacheKey(node, index);
        Map<Integer, double[][]> map;
        if ((map = cache.get(key)) == null) {
            return false;
        }
        if ((cholesky.value = map.get(state)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Throws an Exception if the given value is greater than what is allowed in Express edition.
     */
    public static void checkExpressLimit(double rowsOrLength, int limitType)  {
        // Checks run only under an Express license. limitType is 1-based into
        // ExpressLimitSwitchMap.values: a mapped 1 caps cases at 2000, a 2 caps sequence lengths
        // at 200, and any other value throws.
        if (License.getIsExpress()) {
            switch (ExpressLimitSwitchMap.values[limitType - 1]) {
                case 1:
                    if (rowsOrLength > 2000) {
                        throw new IllegalStateException(String.format("The Express edition limits the number of cases to %d.", 2000));
                    }
                    break;
                case 2:
                    if (rowsOrLength > 200) {
                        throw new IllegalStateException(String.format("The Express edition limits individual sequence lengths to %d.", 200));
                    }
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Instantiates variable at value and time through instantiateHead, which is handed logs, then
     * adds the log of each original table entry to it. It normalizes these log terms so they sum
     * to headRepeat and writes them into the new table. normalizer.second receives log(Z /
     * headRepeat) and normalizer.first receives its exponential.
     */
    public static CLGaussian normalizeHead(CLGaussian logCGF, Pair<Double, Double> normalizer, Variable variable, Integer time, Double value) {
        double[] logs = new double[logCGF.getTable().size()];
        CLGaussian newLogCGF = logCGF.instantiateHead(variable, value, time, logs);

        Table logBeliefs = newLogCGF.getTable();

        for (int index = 0; index < logs.length; index++) {
            logs[index] += (Math.log(logCGF.getTable().get(index)));
        }

        // headRepeat is the table size divided by each head variable's state count; for example, a
        // 12-entry table with one 3-state head gives 4.
        Table table = logBeliefs.getTable();

        int headRepeat;
        if (table.size() == 1) {
            headRepeat = 1;
        }
        else {
            headRepeat = table.size();
            VariableContextCollection sortedVariables = table.getSortedVariables();
            int variableCount = sortedVariables.size();
            for (int index = 0; index < variableCount; index++) {
                VariableContext vc = sortedVariables.get(index);
                if (vc.isHead()) {
                    headRepeat /= vc.getVariable().getStates().size();
                }
            }
        }

        Pair<Double, Double> logZ = new Pair<Double, Double>();

        double nf = headRepeat;
        if (logs == null) {
            throw new NullPointerException();
        }

        if (logs.length <= 0) {
            throw new IllegalArgumentException("Array must have at least one entry");
        }

        double M = logs[0];
        for (int index = 1; index < logs.length; index++) {
            M = Math.max(M, logs[index]);
        }

        // If every entry is −∞, all values become 0 and logZ.second is 0, so normalizer.first ends
        // at 1.
        if (isNegativeInfinity(M)) {
            for (int index = 0; index < logs.length; index++) {
                logs[index] = 0.0;
            }
            logZ.first = Double.NEGATIVE_INFINITY;
            logZ.second = 0.0;
        }
        else if (isPositiveInfinity(M)) {
            int count = 0;
            for (int index = 0; index < logs.length; index++) {
                if (isPositiveInfinity(logs[index])) {
                    count++;
                }
            }
            for (int index = 0; index < logs.length; index++) {
                if (isPositiveInfinity(logs[index])) {
                    logs[index] = nf / count;
                }
                else {
                    logs[index] = 0.0;
                }
            }
            logZ.first = Double.POSITIVE_INFINITY;
            logZ.second = Double.POSITIVE_INFINITY;
        }
        else {
            // Subtracting the maximum M before exp keeps the sum from overflowing. Logs {1000,
            // 1000} give S = 2 and logZ = 1000 + ln 2, so with headRepeat 1 each entry becomes
            // 0.5.
            double S = 0.0;
            for (int index = 0; index < logs.length; index++) {
                S += Math.exp(logs[index] - M);
            }
            logZ.first = M + Math.log(S);

            double logN = Math.log(nf); // ... log N

            logZ.second = logZ.first - logN;

            // ... Normalize : values sum to N
            for (int index = 0; index < logs.length; index++) {
                logs[index] = Math.exp(logN + logs[index] - logZ.first);
            }
        }

        normalizer.second = logZ.second;

        for (int i = 0; i < logs.length; i++) {
            logBeliefs.set(i, logs[i]);
        }

        normalizer.first = Math.exp(normalizer.second);

        return newLogCGF;
    }
    
    public static boolean isPositiveInfinity(double d) {
        if (Double.POSITIVE_INFINITY == d) {
            return true;
        }
        return false;
    }

    public static boolean isNegativeInfinity(double d) {
        if (Double.NEGATIVE_INFINITY == d) {
            return true;
        }
        return false;
    }

    /**
     * Adds weights until the running total exceeds a uniform draw in [0,1). For weights {0.2, 0.5,
     * 0.3} and u = 0.6, it returns 1. If the total never exceeds u, the last index is returned,
     * and an empty table returns 0.
     */
    public static int sampleState(Table weights, Random random) {
        int index = 0;
        double c = 0.0;
        double u = random.nextDouble();

        int stateCount = weights.size();
        for (int i = 0; i < stateCount; i++) {
            index = i;
            c += weights.get(i);
            if (c > u) {      // cumulative weight passed u, so this state is sampled
                break;
            }
        }
        return index;
    }
}
