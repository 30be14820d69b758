package com.selreto.learning.parameters;

import java.util.Random;

/**
 * ParameterModel implementation built from a cursor provider.
 */
final class CursorParameters implements ParameterModel {

    private CursorFactory<StateDistribution[][]> provider;

    public CursorParameters(CursorFactory<StateDistribution[][]> provider) {
        this.provider = provider;

    }

    /**
     * Each operation opens a fresh cursor and makes one pass over it.
     */
    private ResultCursor<StateDistribution[][]> openCursor() {
        return provider.createCursor();
    }

    /**
     * Samples from a configuration using a cursor accessor.
     *
     * @param random Random
     * @return A sampled configuration.
     */
    @Override
    public final Double[][][] sample(Random random) {
        // advance runs in finally. For EvidenceCursor it closes the reader, even when sampling
        // throws.
        ResultCursor<StateDistribution[][]> cur = openCursor();
        try {
            return ParameterLearningUtils.initialSample(cur, random);
        } finally {
            cur.advance();
        }
    }

    /**
     * Scores a configuration, given an accessor.
     *
     * @param uidMap  The uid map
     * @param unknown Sampled unknown values.
     * @return A score for each configuration.
     */
    @Override
    public final double[] scores(int[] uidMap, Double[][][] unknown) {
        // One score per configuration, summed over a full pass of the cursor.
        ResultCursor<StateDistribution[][]> cur = openCursor();
        try {
            return ParameterLearningUtils.sumWeights(cur, uidMap, unknown);
        } finally {
            cur.advance();
        }
    }

    /**
     * Samples a configuration, given an accessor and prior statistics
     *
     * @param uidMap  The uid map
     * @param random  The random
     * @param unknown The unknown
     * @param b       The prior statistics
     * @return A configuration
     */
    @Override
    public final Double[][][] sampleWithPrior(int[] uidMap, Random random, Double[][][] unknown, double[] b) {
        // b carries the prior weights passed on to sampleByWeight.
        ResultCursor<StateDistribution[][]> cur = openCursor();
        try {
            return ParameterLearningUtils.sampleByWeight(cur, uidMap, random, unknown, b);
        } finally {
            cur.advance();
        }
    }

    /**
     * Converts a configuration to statistics using a cursor accessor.
     *
     * @param sampleValue The sampled value to convert to statistics
     * @return Statistics
     */
    @Override
    public final StateDistribution[][] toStatistics(Double[][][] sampleValue) {
        // Accumulates statistics for sampleValue over one full pass.
        ResultCursor<StateDistribution[][]> cur = openCursor();
        try {
            return ParameterLearningUtils.accumulateStats(cur, sampleValue);
        } finally {
            cur.advance();
        }
    }

}
