package com.selreto;

/**
 * Selects the table createDistribution builds; EXPERIENCE starts at 0 and FADING at 1.
 */
public enum NodeDistributionKind {
    /**
     * Probabilities
     */
    PROBABILITY,
    /**
     * Learning experiences
     */
    EXPERIENCE,
    /**
     * Learning fading (forgetting)
     */
    FADING;
}
