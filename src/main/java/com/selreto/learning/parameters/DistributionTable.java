package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Table;

/**
 * An internal table of values.
 */
final class DistributionTable {
  
    private Table table;
    public DistributionTable(final Distribution distribution) {
      // The table is built from the variables only. It has the same size and index order as the
      // distribution's table but does not take its values.
      table = new Table(distribution.getTable().getSortedVariables());
    }
  
    /**
     * The size of the table i.e. the number of values.
     */
    public final int size() {
      return table.size();
    }

    /**
     * Returns the value at the specified index.
     * @param i The index.
     */
    public final double valueAt(final int i) {
      return table.get(i);
    }
    
    /**
     * Sets the value at the specified index.
     * @param i The index.
     * @param value The value.
     */
    public final void setValue(final int i, final double value) {
      table.set(i, value);
    }
  }
