/*
 * Holds an array of distribution list holders; the constructor replaces the default ten-slot array
 * with one of the given capacity.
 */
package com.selreto.inference;

final class ListArrayHolder
{
    public DistributionListHolder[] lists = new DistributionListHolder[10];

    public ListArrayHolder(int capacity)
    {
        lists = new DistributionListHolder[capacity];
    }
}
