package com.selreto.learning.parameters;

/**
 * Convergence methods.
 */
public enum ConvergenceMethod
{

    /**
     * This method considers the parameters for convergence.
     *
     * Note that parameters can be hard to compare. For example when comparing log-likelihood ranges generally
     * similar whilst we cannot do the same for parameters. We may pick the wrong parameters to use for example.
     * In most cases we recommend <seealso cref="ConvergenceMethod#LOG_LIKELIHOOD"/> instead.
     */
    PARAMETERS,

    /// <summary>
    /// This method considers log-likelihood range for convergence.
    /// </summary>
    LOG_LIKELIHOOD
}
