/*
 * Mutable holder whose public fields callers fill in directly, with no checks of any kind;
 * TestResult hands the same instance back through getData.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;

final class ConditionalTestData {
    public CLGaussian gaussian;
    public RunningCovariance node;
    public RunningCovariance[] parents;
    public int[] parentIndexes;
    public Distribution distribution;
    public int[] order;
    public Double pValue;
    public double[] thresholds;
    public double[] weights;
    public Integer[] states;
    public Integer[] parentStates;
    public int[] positions;
}
