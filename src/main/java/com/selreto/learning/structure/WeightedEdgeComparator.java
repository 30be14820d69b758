/*
 * Orders WeightedEdge objects by weight, in a direction looked up in ComparatorOrderMap.order at
 * position order - 1.
 */
package com.selreto.learning.structure;

import java.util.Comparator;

final class WeightedEdgeComparator implements Comparator {
    private int order;

    WeightedEdgeComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object x, Object y) {
        WeightedEdge a = (WeightedEdge)x;
        WeightedEdge b = (WeightedEdge)y;

        // A mapped value of 1 puts heavier edges first, 2 puts lighter edges first, and any other
        // value throws; an order below 1 makes the array lookup fail.
        switch (ComparatorOrderMap.order[order - 1]) {
            case 1:
                return -Double.valueOf(a.getWeight()).compareTo(b.getWeight());

            case 2:
                return Double.valueOf(a.getWeight()).compareTo(b.getWeight());

            default:
                throw new IllegalStateException();
        }
    }
}
