package com.selreto.analysis;

/** Visits subsets, one at a time. */
interface SubsetVisitor<T> {

    void evaluateSubset(T subset);
}
