/*
 * Contract for sampling, scoring and prior-weighted sampling of parameter configurations, and for
 * converting them to statistics.
 */
package com.selreto.learning.parameters;

import java.util.Random;

interface ParameterModel {
    
    Double[][][] sample(Random random);

    double[] scores(int[] uidMap, Double[][][] unknown);

    Double[][][] sampleWithPrior(int[] uidMap, Random random, Double[][][] unknown, double[] weights);

    StateDistribution[][] toStatistics(Double[][][] unknown);
    
}
