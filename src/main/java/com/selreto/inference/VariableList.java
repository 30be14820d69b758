/*
 * Array of variables tracked by count, with no add method here; clear nulls the used slots and
 * resets count to zero while keeping the array.
 */
package com.selreto.inference;

import com.selreto.Variable;

/**
 * A simple array based list of variables.
 */
final class VariableList
{
    public Variable[] variables;
    public int count;

    public VariableList(int capacity)
    {
        variables = new Variable[capacity];
    }

    public final void clear()
    {
        for(int i = 0; i < count; i++)
        {
            variables[i] = null;
        }
        count = 0;
    }
}
