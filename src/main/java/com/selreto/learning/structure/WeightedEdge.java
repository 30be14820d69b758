/*
 * Immutable pair of vertex indexes with a weight; WeightedEdgeComparator orders these objects by
 * that weight.
 */
package com.selreto.learning.structure;

final class WeightedEdge {
    private double weight;
    public final double getWeight() {
        return this.weight;
    }

    private int u;
    public final int getU() {
        return this.u;
    }
    private int v;
    public final int getV() {
        return this.v;
    }

    /**
     * Both indexes must be non-negative and distinct, so (2, 2, 1.0) throws; the weight is not
     * checked, and NaN or negative values are stored as given.
     */
    public WeightedEdge(int u, int v, double weight) {
        if (u < 0) {
            throw new IllegalArgumentException("u");
        }
        else if (v < 0) {
            throw new IllegalArgumentException("v");
        }
        else if (u == v) {
            throw new IllegalArgumentException("u cannot equal v");
        }

        this.u = u;
        this.v = v;
        this.weight = weight;
    }

}
