/*
 * Growable array of boxed integers, which may include null entries; add doubles a full array, or
 * allocates four slots from zero capacity, before appending at count.
 */
package com.selreto.inference;

final class IntegerList
{
    public Integer[] values;
    public int count;

    public IntegerList(int capacity)
    {
        values = new Integer[capacity];
    }

    public final void add(Integer value)
    {
        if(count == values.length)
        {
            final Integer[] tmp = new Integer[count == 0 ? 4 : count << 1];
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
