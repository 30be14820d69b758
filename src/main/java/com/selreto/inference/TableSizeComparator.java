/*
 * Orders Integer indices into a distribution array by the size of each distribution's table,
 * smallest first; for example, sizes 8 and 4 put the second index first.
 */
package com.selreto.inference;

import com.selreto.Distribution;

import java.util.Comparator;

final class TableSizeComparator implements Comparator {
    private Distribution[] distributions;

    TableSizeComparator(Distribution[] distributions) {
        this.distributions = distributions;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        Integer index1 = (Integer)o1;
        Integer index2 = (Integer)o2;
        Integer tableSize1 = this.distributions[index1].getTable().size();
        Integer tableSize2 = this.distributions[index2].getTable().size();
        return tableSize1.compareTo(tableSize2);
    }
}
