package com.selreto;

import java.util.ArrayList;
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
    private final double[][] means;
    /** [row][head][head], kept symmetric */
    private final double[][][] covariances;
    /** [row][head][tail] */
    private final double[][][] weights;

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
        List<VariableContext> head = new ArrayList<VariableContext>();
        List<VariableContext> tail = new ArrayList<VariableContext>();
        for (VariableContext c : sorted) {
            if (c.getVariable().getValueType() == VariableValueType.DISCRETE) {
                discrete.add(c);
            } else if (c.isHead()) {
                head.add(c);
            } else {
                tail.add(c);
            }
        }
        this.table = new Table(discrete);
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

    // Gaussian algebra (issue 4)

    @Override
    public void marginalize(Distribution source, PropagationMethod method) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Distribution multiply(Distribution other) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Distribution divide(Distribution other) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Distribution instantiate(Double[] values) {
        throw new UnsupportedOperationException("pending");
    }

    /** Conditions on the value of one continuous tail. */
    public CLGaussian instantiate(Variable variable, double value, Integer time) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * The Gaussian without the given head, conditioned on its value; logDensity receives, for each
     * row, the log density of the value.
     */
    public CLGaussian instantiateHead(Variable variable, Double value, Integer time, double[] logDensity) {
        throw new UnsupportedOperationException("pending");
    }
}
