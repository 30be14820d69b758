package com.selreto.analysis;

final class DoublePair {
    public double first;
    public double second;

    public DoublePair(double x1, double x2) {
        this.first = x1;
        this.second = x2;
    }

    @Override
    public final boolean equals(Object obj) {
       if (!(obj instanceof DoublePair)) {
           return false;
       }
       else {
           DoublePair other = (DoublePair) obj;
           // Exact == comparison: a NaN component never matches, and 0.0 matches -0.0.
           return (this.first == other.first) && (this.second == other.second);
       }
    }

    @Override
    public final int hashCode() {
        // Hashes the sum of the two values, so (1, 2) and (2, 1) share a hash.
        // Adding 0.0 maps a -0.0 sum to 0.0, matching equals where 0.0 == -0.0.
        return Double.hashCode(this.first + this.second + 0.0);
    }
}
