package com.selreto.inference;

import com.selreto.Distribution;

/**
 * A distribution to compute in a query, with the settings of that query. The results are
 * written into the distribution.
 */
public final class QueryDistribution {

    private final Distribution distribution;
    private boolean isEnabled = true;
    private boolean queryLogLikelihood;
    private Double logLikelihood;
    private QueryComparison comparison = QueryComparison.NONE;
    private QueryDistance queryDistance = QueryDistance.NONE;
    private Double distance;

    public QueryDistribution(Distribution distribution) {
        if (distribution == null) {
            throw new NullPointerException("distribution");
        }
        this.distribution = distribution;
    }

    public Distribution getDistribution() {
        return distribution;
    }

    /** Whether the next query computes this distribution. The default is true. */
    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean value) {
        isEnabled = value;
    }

    /** Whether the query computes the log-likelihood of the evidence for this distribution. */
    public boolean getQueryLogLikelihood() {
        return queryLogLikelihood;
    }

    public void setQueryLogLikelihood(boolean value) {
        queryLogLikelihood = value;
    }

    /** The log-likelihood computed for this distribution, or null. */
    public Double getLogLikelihood() {
        return logLikelihood;
    }

    public void setLogLikelihood(Double value) {
        logLikelihood = value;
    }

    /** How the result is compared with the result under the base evidence. The default is NONE. */
    public QueryComparison getComparison() {
        return comparison;
    }

    public void setComparison(QueryComparison value) {
        comparison = value;
    }

    /** The distance to compute from the result under the base evidence. The default is NONE. */
    public QueryDistance getQueryDistance() {
        return queryDistance;
    }

    public void setQueryDistance(QueryDistance value) {
        queryDistance = value;
    }

    /** The distance computed, or null. */
    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double value) {
        distance = value;
    }
}
