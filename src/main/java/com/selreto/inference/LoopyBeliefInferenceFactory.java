/*
 * Builds a loopy-belief inference engine for a network, with matching query options and output;
 * each call returns a new object.
 */
package com.selreto.inference;

import com.selreto.Network;

/** Makes {@link LoopyBeliefInference} engines with their options and output. */
public final class LoopyBeliefInferenceFactory implements InferenceFactory {

    @Override
    public Inference createInferenceEngine(Network network) {
        return new LoopyBeliefInference(network);
    }

    @Override
    public QueryOptions createQueryOptions() {
        return new LoopyBeliefQueryOptions();
    }

    /**
     * The iteration count exists only on the loopy-belief subclass, so callers must cast to read
     * it.
     */
    @Override
    public QueryOutput createQueryOutput() {
        return new LoopyBeliefQueryOutput();
    }
}
