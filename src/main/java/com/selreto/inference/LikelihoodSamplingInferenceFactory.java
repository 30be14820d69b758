/*
 * Builds a likelihood-sampling inference engine for a network, with matching query options and
 * output; each call returns a new object.
 */
package com.selreto.inference;

import com.selreto.Network;

/** Makes {@link LikelihoodSamplingInference} engines with their options and output. */
public final class LikelihoodSamplingInferenceFactory implements InferenceFactory {

    @Override
    public Inference createInferenceEngine(Network network) {
        return new LikelihoodSamplingInference(network);
    }

    @Override
    public QueryOptions createQueryOptions() {
        return new LikelihoodSamplingQueryOptions();
    }

    /**
     * The return type is QueryOutput, so reading the seed needs a cast to the likelihood-sampling
     * output.
     */
    @Override
    public QueryOutput createQueryOutput() {
        return new LikelihoodSamplingQueryOutput();
    }
}
