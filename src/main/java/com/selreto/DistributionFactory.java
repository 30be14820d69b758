package com.selreto;

/**
 * Creates a distribution from a parameter, such as the variable contexts of a node's distribution.
 * A factory may return null when no distribution is wanted.
 */
public interface DistributionFactory<P, R> {

    R create(P parameter);
}
