/*
 * Builds a relevance-tree inference engine for a network, with matching query options and output;
 * each call returns a new object.
 */
package com.selreto.inference;

import com.selreto.Network;

/** Makes {@link RelevanceTreeInference} engines with their options and output. */
public final class RelevanceTreeInferenceFactory implements InferenceFactory {

    @Override
    public Inference createInferenceEngine(Network network) {
        return new RelevanceTreeInference(network);
    }

    @Override
    public QueryOptions createQueryOptions() {
        return new RelevanceTreeQueryOptions();
    }

    /**
     * The subclass adds no fields, so only the log-likelihood and conflict of QueryOutput come
     * back.
     */
    @Override
    public QueryOutput createQueryOutput() {
        return new RelevanceTreeQueryOutput();
    }
}
