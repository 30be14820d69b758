package com.selreto.learning.parameters;

/**
 * Initialization methods.
 */
public enum InitializationMethod
{

    /**
     * This method will choose an approach based on the size of the training data.
     */
    AUTO,

    /**
     * This method will choose a subset of rows in the training data.
     * <see cref="InitializationOptions.samplingProbability"/>.
     */
    SAMPLING,

    /**
     * This method will apply clustering to the training data.
     */
    CLUSTERING
}
