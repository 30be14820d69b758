package com.selreto.learning.parameters;

/**
 * Distribution monitoring levels.
 */
public enum DistributionMonitoring
{
    /**
     * Distributions will not be monitored for NaN.
     */
    NONE,

    /**
     * Distributions will be monitored for NaN.
     */
    ALL
}
