package com.selreto.learning.parameters;

/**
 * Prior methods used for initializing discrete distributions.
 * If initializing using <seealso cref="ParameterLearning#initialize()"/> then this setting only applies to discrete distributions
 * for which the initialization options has not been set
 * -- see <seealso cref="ParameterLearning#getInitializeDistributionOptions()"/>.
 */
public enum DiscretePriorMethod
{
    /**
     * This method will initialize according to the discrete distribution sizes and
     * assuming uniform probabilities.
     */
    UNIFORM,

    /**
     * This method will randomly sample the initial values for discrete distributions.
     */
    FREQUENCIES
}
