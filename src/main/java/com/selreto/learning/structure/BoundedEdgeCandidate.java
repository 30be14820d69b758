/*
 * Wraps a Family with optional lower and upper bounds and orders candidates by the lower bound
 * alone; the upper bound is stored and returned but takes no part in comparison.
 */
package com.selreto.learning.structure;

class BoundedEdgeCandidate implements Comparable {
    private Family edge;

    public final Family getEdge() {
        return edge;
    }

    private Double lowerBound;

    public final Double getLowerBound() {
        return lowerBound;
    }

    private Double upperBound;

    public final Double getUpperBound() {
        return upperBound;
    }

    public BoundedEdgeCandidate(Family edge, Double lowerBound, Double upperBound) {
        this.edge = edge;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * A null lower bound passes any threshold; otherwise the test is lowerBound >= bound, so a
     * lower bound of 2.0 passes a bound of 2.0.
     */
    public final boolean satisfiesLowerBound(double bound) {
        if (lowerBound != null) {
            if (!greaterOrEqual(lowerBound, bound))
                return false;
        }
        return true;
    }

    public static boolean greaterOrEqual(double lhs, double rhs) {
        return lhs >= rhs;
    }

    @Override
    public String toString() {
        if (edge == null) {
            return "(null)";
        }
        else {
            return edge.toString() + ", " + lowerBound;
        }
    }

    @Override
    public int compareTo(Object obj) {
        BoundedEdgeCandidate that = (BoundedEdgeCandidate) obj;
        BoundedEdgeCandidate lhs = this;
        if (lhs.lowerBound != null && that.lowerBound != null) {
            // we want the max value at the start of the collection
            return -Double.compare(lhs.lowerBound, that.lowerBound);
        }

        if (lhs.lowerBound == null && that.lowerBound == null)
            return 0;
        else if (lhs.lowerBound != null)
            return 1;
        else
            return -1;
    }
}
