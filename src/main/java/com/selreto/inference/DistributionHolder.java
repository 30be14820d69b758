/*
 * Mutable box carrying one distribution; the field starts out null.
 */
package com.selreto.inference;

import com.selreto.Distribution;

/**
 * Holds a distribution.
 */
final class DistributionHolder {
    public Distribution distribution;
}
