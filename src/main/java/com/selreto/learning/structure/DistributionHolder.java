/*
 * Mutable box that holds one Distribution reference through its public field.
 */
package com.selreto.learning.structure;

import com.selreto.Distribution;

final class DistributionHolder
{
    public Distribution distribution;
}
