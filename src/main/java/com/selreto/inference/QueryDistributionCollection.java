package com.selreto.inference;

import java.util.List;

import com.selreto.Distribution;

/** The distributions that a query computes. */
public interface QueryDistributionCollection extends List<QueryDistribution> {

    /** Adds a query for the distribution and returns it. */
    QueryDistribution add(Distribution distribution);
}
