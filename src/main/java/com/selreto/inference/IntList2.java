/*
 * Growable array of primitive ints read through values and count; add doubles a full array, or
 * makes four slots from zero capacity, before appending.
 */
package com.selreto.inference;

final class IntList2
{
    public int[] values;
    public int count;

    public IntList2(int capacity)
    {
        values = new int[capacity];
    }

    public final void add(int value)
    {
        if(count == values.length)
        {
            final int[] tmp = new int[count == 0 ? 4 : count << 1];
            for(int i = 0; i < count; i++)
            {
                tmp[i] = values[i];
            }
            values = tmp;
        }

        values[count] = value;
        count++;
    }
}
