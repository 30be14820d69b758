/*
 * Mutable holder for a list of distributions, so it can be set by reference.
 */
package com.selreto.inference;

import com.selreto.Distribution;

import java.util.List;

final class DistributionListHolder
{
    public List<Distribution> distributions;
}
