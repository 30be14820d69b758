/*
 * Growable array of variable contexts read through contexts and count; add doubles a full array,
 * or allocates four slots from zero capacity, before appending.
 */
package com.selreto.inference;

import com.selreto.VariableContext;

final class VariableContextList
{
    public VariableContext[] contexts;
    public int count;

    public VariableContextList(int capacity)
    {
        contexts = new VariableContext[capacity];
    }

    public final void add(VariableContext context)
    {
        if(count == contexts.length)
        {
            final VariableContext[] tmp = new VariableContext[count == 0 ? 4 : count << 1];
            for(int i = 0; i < count; i++)
            {
                tmp[i] = contexts[i];
            }
            contexts = tmp;
        }

        contexts[count] = context;
        count++;
    }

    public final void clear()
    {
        // Nulling the used slots lets the contexts be released, while the grown array is kept for
        // reuse.
        for(int i = 0; i < count; i++)
        {
            contexts[i] = null;
        }
        count = 0;
    }
}
