/*
 * Read-only bundle of test data, a validity flag and a statistic, all set once in the constructor;
 * the data object is held by reference, so its public fields can still change.
 */
package com.selreto.learning.structure;

final class TestResult {
    public final boolean isValid() {
        return this.valid;
    }

    private boolean valid;

    public final double getStatistic() {
        return this.statistic;
    }

    private double statistic;

    public final ConditionalTestData getData() {
        return this.data;
    }

    private ConditionalTestData data;

    public TestResult(ConditionalTestData data, boolean valid, double statistic) {
        this.data = data;
        this.valid = valid;
        this.statistic = statistic;
    }
}
