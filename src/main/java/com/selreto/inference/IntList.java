/*
 * Growable int list that starts with 10 slots whatever capacity is passed; add doubles the array
 * when full, and clear only resets the count, leaving old values in place.
 */
package com.selreto.inference;

/**
 * A growable list of ints.
 */

final class IntList
{
    IntList(int capacity)
    {
        items = new int[10];
    }

    private int[] items;

    final void add(int item)
    {
        if (count == items.length)
        {
            int[] newItems = new int[count == 0 ? 4 : count << 1];

            for (int i = 0; i < count; i++)
            {
                newItems[i] = items[i];
            }

            items = newItems;
        }

        items[count] = item;
        count++;
    }

    final void clear()
    {
        count = 0;
    }

    private int count;

    final public int size()
    {
        return count;
    }

    final public int get(int index)
    {
        return items[index];
    }
}
