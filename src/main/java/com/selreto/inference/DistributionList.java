/*
 * Growable array of distributions; callers read items up to count directly, and add grows a full
 * array before appending.
 */
package com.selreto.inference;

import com.selreto.Distribution;

final class DistributionList
{
    public Distribution[] items;
    public int count;

    public DistributionList(int capacity)
    {
        items = new Distribution[capacity];
    }

    public final void add(Distribution item)
    {
        if(count == items.length)
        {
            // A zero-capacity array grows to four slots; otherwise the length doubles, e.g. a full
            // 4-slot array becomes 8.
            final Distribution[] tmp = new Distribution[count == 0 ? 4 : count << 1];
            for(int i = 0; i < count; i++)
            {
                tmp[i] = items[i];
            }
            items = tmp;
        }

        items[count] = item;
        count++;
    }
}
