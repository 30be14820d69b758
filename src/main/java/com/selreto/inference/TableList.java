/*
 * Ten-slot array of tables tracked by count; clear nulls the used slots and resets count to zero
 * for reuse.
 */
package com.selreto.inference;

import com.selreto.Table;

final class TableList
{
    public Table[] tables = new Table[10];
    public int count;

    public TableList(int capacity)
    {
    }

    public final void clear()
    {
        for(int i = 0; i < count; i++)
        {
            tables[i] = null;
        }
        count = 0;
    }
}
