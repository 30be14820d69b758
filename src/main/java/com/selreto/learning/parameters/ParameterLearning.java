package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.InferenceFactory;

import java.util.List;
import java.util.Random;

/**
 * Learns the distributions of a network from data, by maximum likelihood or, with missing data, by
 * expectation maximization.
 */
public final class ParameterLearning {

    private Network network;
    private InferenceFactory inferenceFactory;

    public ParameterLearning(Network network, InferenceFactory inferenceFactory) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        if (inferenceFactory == null) {
            throw new NullPointerException("inferenceFactory");
        }
        this.network = network;
        this.inferenceFactory = inferenceFactory;
    }

    public ParameterLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, ParameterLearningOptions options) {
        throw new UnsupportedOperationException("pending");
    }

    public ParameterLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<DistributionSpecification> distributionSpecifications,
                                         ParameterLearningOptions options) {
        throw new UnsupportedOperationException("pending");
    }

    static boolean hasSpecification(DistributionIndex index, Node node, int order) {
        return index.findSpecification(node, order) != null;
    }

    static boolean shouldInitialize(DistributionIndex index, Node node, int order, InitializationOptions options) {
        throw new UnsupportedOperationException("pending");
    }

    static SufficientStatistics2 computeStatistics(EvidenceCursor cursor, Network network, InitialStatistics initialStatistics,
                                                   DistributionIndex distributionIndex, ParameterStatistics statistics, Random random,
                                                   ParameterLearningOptions options, VariableFamily[] families, int[] stateCounts,
                                                   Double[][][] centres) {
        throw new UnsupportedOperationException("pending");
    }
}
