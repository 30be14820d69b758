/*
 * Builds a distribution's table from weighted evidence samples. The constructor gives each table
 * row a log weight, each addEvidence call finds the row matching the evidence's states and adds
 * its weight there, and finish turns the weights into table values and normalizes them. For a
 * CLGaussian, each row also keeps running weighted statistics of the continuous head values, which
 * finish passes to InferenceHelper.updateVariances. Only evidence added before finish reaches the
 * table.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;

final class EvidenceAccumulator {
    private Distribution distribution;
    private Table table;
    private TableAccessor accessor;
    private RunningCovariance[] gaussianStats;
    private int[] rowStates;
    private double[] continuousValues;
    private double[] logWeights;

    public EvidenceAccumulator(Distribution distribution) {
        if(distribution == null) {
            throw new NullPointerException();
        } else {
            this.distribution = distribution;
            this.table = this.distribution.getTable();
            // Starts at negative infinity, the log of zero weight, so a row without evidence adds
            // nothing under logSumExp.
            this.logWeights = new double[this.table.size()];

            int i;
            for(i = 0; i < this.table.size(); ++i) {
                this.logWeights[i] = Double.NEGATIVE_INFINITY;
            }

            this.accessor = new TableAccessor(this.table, this.table.getSortedVariables());
            // Scratch state vector with one entry per table variable, reused by every addEvidence
            // call.
            this.rowStates = new int[this.table.getSortedVariables().size()];
            CLGaussian cl = this.distribution instanceof CLGaussian?(CLGaussian)this.distribution: null;
            if(cl != null) {
                // One statistics accumulator per table row, each sized to the number of continuous
                // head variables.
                this.gaussianStats = new RunningCovariance[this.table.size()];
                this.continuousValues = new double[cl.getSortedContinuousHead().size()];

                for(i = 0; i < this.table.size(); ++i) {
                    this.gaussianStats[i] = new RunningCovariance(cl.getSortedContinuousHead().size());
                }
            }

        }
    }

    public final void addEvidence(Evidence evidence) {
        VariableContextCollection contexts;
        int count = (contexts = this.distribution.getTable().getSortedVariables()).size();

        for(int index = 0; index < count; ++index) {
            VariableContext context = contexts.get(index);
            // Each table variable needs a state from the evidence; together these states select
            // one row.
            int state = evidence.getState(context.getVariable(), context.getTime());
            this.rowStates[index] = state;
        }

        int row;
        // Adds the weight in log space as log(exp(current) + exp(weight)); for example, two
        // samples with log weight 0 leave log 2 ≈ 0.693.
        this.logWeights[row = this.accessor.getRow(this.rowStates)] = InferenceHelper.logSumExp(this.logWeights[row], evidence.getLogWeight());
        if(this.gaussianStats != null) {
            CLGaussian cl = (CLGaussian)this.distribution;

            for(int i = 0; i < this.continuousValues.length; ++i) {
                VariableContext context = cl.getSortedContinuousHead().get(i);
                // Each continuous head variable needs a value in the evidence, because the Double
                // result is unboxed.
                this.continuousValues[i] = evidence.get(context.getVariable(), context.getTime());
            }

            this.gaussianStats[row].addSample(this.continuousValues, evidence.getLogWeight());
        }

    }

    /**
     * Writes the weights returned by logSumNormalize into the table and throws
     * InconsistentEvidenceException when normalize reports failure. For a CLGaussian, a row whose
     * value is 0 stops the conversion with UnsupportedOperationException.
     */
    final void finish(boolean allowConvertToGaussian) throws InconsistentEvidenceException {
        CLGaussian gaussian = this.distribution instanceof CLGaussian?(CLGaussian)this.distribution: null;
        PairHolder<Double,Double> mean = new PairHolder<Double,Double>();
        InferenceHelper.logSumNormalize(this.logWeights, 1.0D, mean);

        for(int index = 0; index < this.table.size(); ++index) {
            double tableValue = this.logWeights[index];
            this.table.set(index, tableValue);
            if(gaussian != null) {

                if (tableValue == 0)
                {
                    throw new UnsupportedOperationException("Zero support Gaussian conversion");
                }

                RunningCovariance stats = this.gaussianStats[index];
                ScoreHolder score = new ScoreHolder();
                score.score = 0.0D;
                // Both callbacks return 0.0 for any input.
                InferenceHelper.updateVariances(stats, stats, gaussian, index, 0D, 0D, false, score, 0D, true, new UnaryFunction() {
                    @Override
                    public final Object apply(Object o) {
                        return 0.0;
                    }
                }, new BinaryFunction() {
                    @Override
                    public final Object apply(Object o, Object o2) {
                        return 0.0;
                    }
                });
            }
        }

        if(!this.table.normalize()) {
            throw new InconsistentEvidenceException();
        }

    }
}
