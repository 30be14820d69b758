/*
 * Builds a variable-elimination inference engine for a network, with matching query options and
 * output; each call returns a new object.
 */
package com.selreto.inference;

import com.selreto.Network;

/** Makes {@link VariableEliminationInference} engines with their options and output. */
public final class VariableEliminationInferenceFactory implements InferenceFactory {

    /**
     * ParameterLearning calls this once per worker thread, so each thread gets its own engine and
     * evidence.
     */
    @Override
    public Inference createInferenceEngine(Network network) {
        return new VariableEliminationInference(network);
    }

    @Override
    public QueryOptions createQueryOptions() {
        return new VariableEliminationQueryOptions();
    }

    @Override
    public QueryOutput createQueryOutput() {
        return new VariableEliminationQueryOutput();
    }
}
