package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A conditional linear Gaussian: for each row of its discrete part, a Gaussian over the
 * continuous heads whose mean is an intercept plus a weight for each continuous tail. The
 * discrete part is a table over the discrete contexts; in a node's distribution every entry is 1.
 */
public final class CLGaussian extends Distribution {

    private VariableContextCollection sortedVariables;
    private VariableContextCollection heads;
    private VariableContextCollection tails;
    private final Table table;
    /** [row][head] */
    private double[][] means;
    /** [row][head][head], kept symmetric */
    private double[][][] covariances;
    /** [row][head][tail] */
    private double[][][] weights;

    public CLGaussian(List<VariableContext> contexts) {
        this(Table.sort(contexts.toArray(new VariableContext[contexts.size()]), contexts.size()));
    }

    /** A Gaussian over contexts, each made a head or a tail as headTail says. */
    public CLGaussian(List<VariableContext> contexts, HeadTail headTail) {
        this(Table.sort(Table.withHeadTail(contexts, headTail), contexts.size()));
    }

    /** A Gaussian over one continuous variable with no time. */
    public CLGaussian(Variable variable) {
        this(Table.sort(new VariableContext[] {new VariableContext(variable)}, 1));
    }

    private CLGaussian(VariableContextCollection sorted) {
        this.sortedVariables = sorted;
        List<VariableContext> discrete = new ArrayList<VariableContext>();
        for (VariableContext c : sorted) {
            if (c.getVariable().getValueType() == VariableValueType.DISCRETE) {
                discrete.add(c);
            }
        }
        this.table = new Table(discrete);
        layout();
    }

    /** Splits the continuous contexts into heads and tails and makes room for their parameters. */
    private void layout() {
        List<VariableContext> head = new ArrayList<VariableContext>();
        List<VariableContext> tail = new ArrayList<VariableContext>();
        for (VariableContext c : sortedVariables) {
            if (c.getVariable().getValueType() != VariableValueType.DISCRETE) {
                (c.isHead() ? head : tail).add(c);
            }
        }
        this.heads = new VariableContextCollection(head.toArray(new VariableContext[head.size()]), false);
        this.tails = new VariableContextCollection(tail.toArray(new VariableContext[tail.size()]), false);
        int rows = table.size();
        this.means = new double[rows][head.size()];
        this.covariances = new double[rows][head.size()][head.size()];
        this.weights = new double[rows][head.size()][tail.size()];
    }

    private CLGaussian(CLGaussian source) {
        this.sortedVariables = source.sortedVariables;
        this.heads = source.heads;
        this.tails = source.tails;
        this.table = source.table.copy();
        int rows = table.size();
        this.means = new double[rows][];
        this.covariances = new double[rows][][];
        this.weights = new double[rows][][];
        for (int r = 0; r < rows; r++) {
            means[r] = source.means[r].clone();
            covariances[r] = new double[heads.size()][];
            weights[r] = new double[heads.size()][];
            for (int h = 0; h < heads.size(); h++) {
                covariances[r][h] = source.covariances[r][h].clone();
                weights[r][h] = source.weights[r][h].clone();
            }
        }
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public VariableContextCollection getSortedVariables() {
        return sortedVariables;
    }

    /** The continuous head contexts, in sorted order. */
    public VariableContextCollection getSortedContinuousHead() {
        return heads;
    }

    /** The continuous tail contexts, in sorted order. */
    public VariableContextCollection getSortedContinuousTail() {
        return tails;
    }

    public double getMean(int row, int head) {
        return means[row][head];
    }

    public void setMean(int row, int head, double value) {
        checkWritable();
        means[row][head] = value;
    }

    /** The mean of a head variable with no time, in a Gaussian with no discrete variables. */
    public double getMean(Variable variable) {
        int head = heads.indexOf(variable, null);
        if (head < 0 || table.size() != 1) {
            throw new IllegalArgumentException(String.format("Variable [%s] is not a head of a Gaussian without discrete variables.", variable.getName()));
        }
        return means[0][head];
    }

    public double getCovariance(int row, int head1, int head2) {
        return covariances[row][head1][head2];
    }

    public void setCovariance(int row, int head1, int head2, double value) {
        checkWritable();
        covariances[row][head1][head2] = value;
        covariances[row][head2][head1] = value;
    }

    public double getVariance(int row, int head) {
        return covariances[row][head][head];
    }

    public void setVariance(int row, int head, double value) {
        setCovariance(row, head, head, value);
    }

    public double getWeight(int row, int head, int tail) {
        return weights[row][head][tail];
    }

    public void setWeight(int row, int head, int tail, double value) {
        checkWritable();
        weights[row][head][tail] = value;
    }

    /**
     * Throws when a parameter of the row is not a number, or its covariance is not positive
     * definite (with requirePositiveDefinite) or has a negative variance (without it).
     */
    public void validate(int row, String nodeName, boolean requirePositiveDefinite) {
        int n = heads.size();
        for (int h = 0; h < n; h++) {
            boolean finite = Double.isFinite(means[row][h]);
            for (int k = 0; k < n; k++) {
                finite &= Double.isFinite(covariances[row][h][k]);
            }
            for (int t = 0; t < tails.size(); t++) {
                finite &= Double.isFinite(weights[row][h][t]);
            }
            if (!finite) {
                throw new InvalidNetworkException(String.format("Distribution is invalid for node [%s]. Gaussian parameters must be finite.", nodeName));
            }
            if (!requirePositiveDefinite && covariances[row][h][h] < 0) {
                throw new InvalidNetworkException(String.format("Distribution is invalid for node [%s]. Variances cannot be negative.", nodeName));
            }
        }
        if (requirePositiveDefinite) {
            Flag<Boolean> positiveDefinite = new Flag<Boolean>();
            NetworkSerializer.choleskyDecompose(covariances[row], positiveDefinite);
            if (!positiveDefinite.value) {
                throw new InvalidNetworkException(String.format("Distribution is invalid for node [%s]. The covariance matrix is not positive definite.", nodeName));
            }
        }
    }

    @Override
    public CLGaussian copy() {
        return new CLGaussian(this);
    }

    @Override
    public CLGaussian copy(Integer time) {
        CLGaussian copy = copy();
        copy.timeShift(time);
        return copy;
    }

    @Override
    public void timeShift(Integer time) {
        checkWritable();
        sortedVariables = timeShift(sortedVariables, time);
        heads = timeShift(heads, time);
        tails = timeShift(tails, time);
        table.timeShift(time);
    }

    // Gaussian algebra

    /**
     * Overwrites this Gaussian with source summed (SUM) or maximized (MAX) over the variables it
     * lacks; each variable takes its head or tail role from source (a discrete one from its
     * table). Dropping a head is exact;
     * summing out a discrete variable matches the mixture's mean and covariance (its rows weighted
     * by the table, evenly where the table is 0); MAX keeps the row of the largest mass, a dropped
     * head contributing its density at the mode.
     */
    @Override
    public void marginalize(Distribution source, PropagationMethod method) {
        checkWritable();
        table.marginalize(source, method);
        VariableContext[] contexts = new VariableContext[sortedVariables.size()];
        for (int i = 0; i < contexts.length; i++) {
            VariableContext c = sortedVariables.get(i);
            VariableContextCollection from = c.getVariable().getValueType() == VariableValueType.DISCRETE ? source.getTable().getSortedVariables() : source.getSortedVariables();
            contexts[i] = from.get(from.indexOf(c, true));
        }
        sortedVariables = new VariableContextCollection(contexts, false);
        layout();
        if (!(source instanceof CLGaussian)) {
            return;
        }
        CLGaussian g = (CLGaussian) source;
        int[] map = g.table.indexMap(table);
        int[] h = positions(heads, g.heads);
        int[] t = positions(tails, g.tails);
        int[] all = new int[g.heads.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        boolean max = method == PropagationMethod.MAX;
        double[] total = new double[table.size()];
        int[] count = new int[table.size()];
        for (int k = 0; k < map.length; k++) {
            double p = g.table.get(k);
            if (max) {
                p *= all.length == h.length ? 1 : Math.exp(logDensity(block(g.covariances[k], all, all), new double[all.length], new double[all.length])
                        - logDensity(block(g.covariances[k], h, h), new double[h.length], new double[h.length]));
            }
            if (!max || count[map[k]] == 0 || p > total[map[k]]) {
                total[map[k]] = max ? p : total[map[k]] + p;
                for (int i = 0; max && i < h.length; i++) {
                    means[map[k]][i] = g.means[k][h[i]];
                    for (int j = 0; j < h.length; j++) {
                        covariances[map[k]][i][j] = g.covariances[k][h[i]][h[j]];
                    }
                    for (int j = 0; j < t.length; j++) {
                        weights[map[k]][i][j] = g.weights[k][h[i]][t[j]];
                    }
                }
            }
            count[map[k]]++;
        }
        if (max) {
            for (int r = 0; r < total.length; r++) {
                table.set(r, total[r]);
            }
            return;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < map.length; k++) {
                int r = map[k];
                double w = total[r] > 0 ? g.table.get(k) / total[r] : 1.0 / count[r];
                for (int i = 0; i < h.length; i++) {
                    if (pass == 0) {
                        means[r][i] += w * g.means[k][h[i]];
                        for (int j = 0; j < t.length; j++) {
                            weights[r][i][j] += w * g.weights[k][h[i]][t[j]];
                        }
                        continue;
                    }
                    for (int j = 0; j < h.length; j++) {
                        covariances[r][i][j] += w * (g.covariances[k][h[i]][h[j]] + (g.means[k][h[i]] - means[r][i]) * (g.means[k][h[j]] - means[r][j]));
                    }
                }
            }
        }
    }

    /**
     * The product with other, a Gaussian over the heads of both given the tails left: a factor
     * whose tails hold the other's heads is taken as conditional on them, either way round.
     */
    @Override
    public Distribution multiply(Distribution other) {
        List<VariableContext> contexts = new ArrayList<VariableContext>(sortedVariables);
        for (VariableContext c : other.getSortedVariables()) {
            int i = sortedVariables.indexOf(c, true);
            if (i < 0) {
                contexts.add(c);
            } else if (c.isHead()) {
                contexts.set(i, c);
            }
        }
        CLGaussian result = new CLGaussian(contexts);
        result.table.multiplyInPlace(table, true);
        result.table.multiplyInPlace(other.getTable());
        CLGaussian[] factors = other instanceof CLGaussian ? new CLGaussian[] {this, (CLGaussian) other} : new CLGaussian[] {this};
        int n = result.heads.size();
        int[][] rows = new int[factors.length][], from = new int[factors.length][], tailHead = new int[factors.length][], tailTail = new int[factors.length][];
        for (int f = 0; f < factors.length; f++) {
            rows[f] = result.table.indexMap(factors[f].table);
            from[f] = positions(result.heads, factors[f].heads);
            tailHead[f] = positions(factors[f].tails, result.heads);
            tailTail[f] = positions(factors[f].tails, result.tails);
        }
        int[] owner = new int[n], at = new int[n];
        for (int h = 0; h < n; h++) {
            owner[h] = from[0][h] >= 0 ? 0 : 1;
            at[h] = from[owner[h]][h];
        }
        for (int r = 0; r < result.table.size(); r++) {
            // each head is its factor's mean plus weights on the other factor's heads (direct) and
            // on the tails left, plus its factor's noise
            double[][] direct = new double[n][n];
            for (int h = 0; h < n; h++) {
                CLGaussian g = factors[owner[h]];
                int gr = rows[owner[h]][r];
                result.means[r][h] = g.means[gr][at[h]];
                for (int t = 0; t < g.tails.size(); t++) {
                    if (tailHead[owner[h]][t] >= 0) {
                        direct[h][tailHead[owner[h]][t]] = g.weights[gr][at[h]][t];
                    } else {
                        result.weights[r][h][tailTail[owner[h]][t]] = g.weights[gr][at[h]][t];
                    }
                }
            }
            // load = (I - direct)^-1, a finite sum as the heads depend on one another in some order
            double[][] load = new double[n][n];
            for (int k = 0; k <= n; k++) {
                double[][] next = new double[n][n];
                for (int h = 0; h < n; h++) {
                    next[h][h] = 1;
                    for (int i = 0; i < n; i++) {
                        for (int j = 0; j < n; j++) {
                            next[h][j] += direct[h][i] * load[i][j];
                        }
                    }
                }
                load = next;
            }
            double[] means = result.means[r].clone();
            double[][] weights = new double[n][];
            for (int h = 0; h < n; h++) {
                weights[h] = result.weights[r][h].clone();
            }
            for (int h = 0; h < n; h++) {
                result.means[r][h] = 0;
                Arrays.fill(result.weights[r][h], 0);
                for (int i = 0; i < n; i++) {
                    result.means[r][h] += load[h][i] * means[i];
                    for (int t = 0; t < weights[i].length; t++) {
                        result.weights[r][h][t] += load[h][i] * weights[i][t];
                    }
                }
                for (int g = 0; g <= h; g++) {
                    double c = 0;
                    for (int i = 0; i < n; i++) {
                        for (int j = 0; j < n; j++) {
                            c += owner[i] == owner[j] ? load[h][i] * factors[owner[i]].covariances[rows[owner[i]][r]][at[i]][at[j]] * load[g][j] : 0;
                        }
                    }
                    result.covariances[r][h][g] = c;
                    result.covariances[r][g][h] = c;
                }
            }
        }
        return result;
    }

    /**
     * This Gaussian divided by other, which holds some of its variables: the tables are divided,
     * and the heads of this Gaussian that are heads of other become tails, on which the remaining
     * heads are conditioned.
     */
    @Override
    public Distribution divide(Distribution other) {
        VariableContextCollection given = other instanceof CLGaussian ? ((CLGaussian) other).heads : new VariableContextCollection(new VariableContext[0], false);
        List<VariableContext> contexts = new ArrayList<VariableContext>(sortedVariables);
        for (VariableContext c : given) {
            contexts.set(sortedVariables.indexOf(c, true), new VariableContext(c.getVariable(), c.getTime(), HeadTail.TAIL));
        }
        CLGaussian result = new CLGaussian(contexts);
        result.table.multiplyInPlace(table, true);
        result.table.divideInPlace(other.getTable());
        int[] keep = positions(result.heads, heads);
        int[] cond = positions(given, heads);
        int[] oldTail = positions(result.tails, tails);
        int[] newTail = positions(result.tails, given);
        for (int r = 0; r < table.size(); r++) {
            double[][] gain = gain(covariances[r], keep, cond);
            for (int i = 0; i < keep.length; i++) {
                result.means[r][i] = means[r][keep[i]];
                for (int j = 0; j < cond.length; j++) {
                    result.means[r][i] -= gain[i][j] * means[r][cond[j]];
                }
                for (int t = 0; t < newTail.length; t++) {
                    double w = newTail[t] >= 0 ? gain[i][newTail[t]] : weights[r][keep[i]][oldTail[t]];
                    for (int j = 0; j < cond.length && oldTail[t] >= 0; j++) {
                        w -= gain[i][j] * weights[r][cond[j]][oldTail[t]];
                    }
                    result.weights[r][i][t] = w;
                }
                for (int l = 0; l < keep.length; l++) {
                    result.covariances[r][i][l] = covariances[r][keep[i]][keep[l]];
                    for (int j = 0; j < cond.length; j++) {
                        result.covariances[r][i][l] -= gain[i][j] * covariances[r][cond[j]][keep[l]];
                    }
                }
            }
        }
        return result;
    }

    /**
     * A Gaussian over the variables whose value is null: observed discrete variables pick their
     * rows, observed tails move into the means, and observed heads are conditioned on, their
     * density multiplying the table (given the tails that stay unobserved at zero).
     */
    @Override
    public Distribution instantiate(Double[] values) {
        List<VariableContext> kept = new ArrayList<VariableContext>();
        Double[] states = new Double[table.getSortedVariables().size()];
        for (int i = 0; i < values.length; i++) {
            VariableContext c = sortedVariables.get(i);
            boolean discrete = c.getVariable().getValueType() == VariableValueType.DISCRETE;
            if (values[i] == null || (!discrete && c.isHead())) {
                kept.add(c);
            } else if (discrete) {
                states[table.getSortedVariables().indexOf(c.getVariable(), c.getTime())] = values[i];
            }
        }
        CLGaussian result = new CLGaussian(kept);
        Table rows = table.copy();
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, i);
        }
        rows = rows.instantiate(states);
        int[] h = positions(result.heads, heads);
        int[] t = positions(result.tails, tails);
        for (int r = 0; r < rows.size(); r++) {
            int k = (int) rows.get(r);
            result.table.set(r, table.get(k));
            for (int i = 0; i < h.length; i++) {
                result.means[r][i] = means[k][h[i]];
                for (int j = 0; j < tails.size(); j++) {
                    Double z = values[sortedVariables.indexOf(tails.get(j), true)];
                    result.means[r][i] += z == null ? 0 : weights[k][h[i]][j] * z;
                }
                for (int j = 0; j < t.length; j++) {
                    result.weights[r][i][j] = weights[k][h[i]][t[j]];
                }
                for (int j = 0; j < h.length; j++) {
                    result.covariances[r][i][j] = covariances[k][h[i]][h[j]];
                }
            }
        }
        for (VariableContext c : heads) {
            Double value = values[sortedVariables.indexOf(c, true)];
            if (value != null) {
                double[] logs = new double[result.table.size()];
                result = result.instantiateHead(c.getVariable(), value, c.getTime(), logs);
                for (int r = 0; r < logs.length; r++) {
                    result.table.set(r, result.table.get(r) * Math.exp(logs[r]));
                }
            }
        }
        return result;
    }

    /** Conditions on the value of one continuous tail. */
    public CLGaussian instantiate(Variable variable, double value, Integer time) {
        Double[] values = new Double[sortedVariables.size()];
        values[sortedVariables.indexOf(variable, time)] = value;
        return (CLGaussian) instantiate(values);
    }

    /**
     * The Gaussian without the given head, conditioned on its value; logDensity receives, for each
     * row, the log density of the value (given the tails at zero). The table is copied unchanged.
     */
    public CLGaussian instantiateHead(Variable variable, Double value, Integer time, double[] logDensity) {
        List<VariableContext> rest = new ArrayList<VariableContext>(sortedVariables);
        rest.remove(sortedVariables.indexOf(variable, time));
        CLGaussian result = new CLGaussian(rest);
        result.table.multiplyInPlace(table, true);
        int y = heads.indexOf(variable, time);
        int[] h = positions(result.heads, heads);
        for (int r = 0; r < table.size(); r++) {
            double v = covariances[r][y][y];
            double d = value - means[r][y];
            logDensity[r] = v == 0 ? (d == 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY) : -0.5 * (Math.log(2 * Math.PI * v) + d * d / v);
            for (int i = 0; i < h.length; i++) {
                double k = v == 0 ? 0 : covariances[r][h[i]][y] / v;
                result.means[r][i] = means[r][h[i]] + k * d;
                for (int t = 0; t < tails.size(); t++) {
                    result.weights[r][i][t] = weights[r][h[i]][t] - k * weights[r][y][t];
                }
                for (int j = 0; j < h.length; j++) {
                    result.covariances[r][i][j] = covariances[r][h[i]][h[j]] - k * covariances[r][y][h[j]];
                }
            }
        }
        return result;
    }

    /** Writes, for each row up to its length, the log density of the head values (tails at zero) into logDensity. */
    public void instantiateHead(double[] values, double[] logDensity) {
        for (int r = 0; r < logDensity.length; r++) {
            logDensity[r] = logDensity(covariances[r], means[r], values);
        }
    }

    /** log N(x | mean, covariance), through the Cholesky factor. */
    /** The density of a row's heads at their mode. */
    double modeDensity(int row) {
        int n = heads.size();
        return Math.exp(logDensity(covariances[row], new double[n], new double[n]));
    }

    private static double logDensity(double[][] covariance, double[] mean, double[] x) {
        double[][] l = NetworkSerializer.choleskyDecompose(covariance, new Flag<Boolean>());
        double[] y = new double[x.length];
        double log = -0.5 * x.length * Math.log(2 * Math.PI);
        for (int i = 0; i < x.length; i++) {
            double s = x[i] - mean[i];
            for (int j = 0; j < i; j++) {
                s -= l[i][j] * y[j];
            }
            y[i] = s / l[i][i];
            log -= Math.log(l[i][i]) + 0.5 * y[i] * y[i];
        }
        return log;
    }

    /** The regression of the keep heads on the cond heads: C[keep][cond] C[cond][cond]^-1. */
    private static double[][] gain(double[][] covariance, int[] keep, int[] cond) {
        double[][] inverse = NetworkSerializer.invertSymmetric(block(covariance, cond, cond), new CholeskyResult<Boolean, double[][]>());
        double[][] gain = new double[keep.length][cond.length];
        for (int i = 0; i < keep.length; i++) {
            for (int j = 0; j < cond.length; j++) {
                for (int l = 0; l < cond.length; l++) {
                    gain[i][j] += covariance[keep[i]][cond[l]] * inverse[l][j];
                }
            }
        }
        return gain;
    }

    private static double[][] block(double[][] matrix, int[] rows, int[] columns) {
        double[][] block = new double[rows.length][columns.length];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                block[i][j] = matrix[rows[i]][columns[j]];
            }
        }
        return block;
    }

    /** For each context of of, its position in in (by variable and time), or -1. */
    private static int[] positions(VariableContextCollection of, VariableContextCollection in) {
        int[] positions = new int[of.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = in.indexOf(of.get(i), true);
        }
        return positions;
    }
}
