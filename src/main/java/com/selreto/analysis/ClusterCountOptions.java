package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

public final class ClusterCountOptions {

    /**
     * Defaults: 4 partitions, a count of 1 required, and relevance tree inference.
     */
    private int partitions = 4;
    private boolean ensureTestWithoutCluster = true;
    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();

    /**
     * Gets the number of partitions to use when evaluating each cluster count. Default is 4.
     *
     * @return Partitions.
     */
    public final int getPartitions() {
        return partitions;
    }

    /**
     * Sets the number of partitions to use when evaluating each cluster count. Default is 4.
     */
    public final void setPartitions(int value) {
        // With fewer than 2 partitions there would be no separate data to train and test on.
        if (value < 2) {
            throw new IllegalArgumentException("Value must be >= 2");
        }
        partitions = value;
    }

    /**
     * Gets the inference factory to use when performing queries. Default uses relevance tree with default options.
     */
    public final InferenceFactory getInferenceFactory() {
        return inferenceFactory;
    }

    /**
     * Sets the inference factory to use when performing queries. Default uses relevance tree with default options.
     */
    public final void setInferenceFactory(InferenceFactory value) {
        // Null is rejected, so the factory is never null.
        if (value == null) {
            throw new NullPointerException("Value cannot be null");
        }
        inferenceFactory = value;
    }

    /**
     * Gets whether the cluster counts must include a value of 1. Default is true.
     *
     * @return Whether a cluster count of 1 is required.
     */
    public final boolean getEnsureTestWithoutCluster() {
        return ensureTestWithoutCluster;
    }

    /**
     * Sets whether the cluster counts must include a value of 1. Default is true.
     *
     * @param value Whether a cluster count of 1 is required.
     */
    public final void setEnsureTestWithoutCluster(boolean value) {
        // This is not checked here. detect checks it against the cluster counts it receives.
        ensureTestWithoutCluster = value;
    }
}
