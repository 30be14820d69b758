package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Options for AutoInsight.
 *
 */
public final class AutoInsightOptions {

    /**
     * Defaults: no KL divergence, and a relevance tree factory.
     */
    private boolean klDivergence = false;
    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();

    /**
     * Gets the inference factory used to define the exact type of inference. By default, 
     * RelevanceTreeInferenceFactory is used with default options.
     */
    public final InferenceFactory getInferenceFactory() {
        return inferenceFactory;
    }

    /**
     * Sets the inference factory used to define the exact type of inference. By default, 
     * RelevanceTreeInferenceFactory is used with default options.
     */
    public final void setInferenceFactory(InferenceFactory value) {
        // Setting the current factory again does nothing. Otherwise null is rejected, so the
        // factory is never null.
        if (inferenceFactory == null ? value == null : inferenceFactory.equals(value)) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        inferenceFactory = value;
    }

    public final boolean getKLDivergence() {
        return klDivergence;
    }

    public final void setKLDivergence(boolean value) {
        if (klDivergence == value) {
            return;
        }
        klDivergence = value;
    }
}
