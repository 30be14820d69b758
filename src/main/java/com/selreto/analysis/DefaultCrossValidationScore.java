/*
 * Holds one combined cross validation score, fixed when built and returned unchanged by getScore.
 */
package com.selreto.analysis;

/** A combined score. */
public final class DefaultCrossValidationScore implements CrossValidationScore {

    private final double score;

    public DefaultCrossValidationScore(double score) {
        this.score = score;
    }

    @Override
    public double getScore() {
        return score;
    }
}
