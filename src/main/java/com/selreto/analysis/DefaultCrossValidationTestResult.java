/*
 * Holds one fold's test outcome, fixed at construction: the weighted case count, the raw value and
 * its numeric form.
 */
package com.selreto.analysis;

/** A fold's test result: the weighted case count, the value and its numeric form. */
public final class DefaultCrossValidationTestResult implements CrossValidationTestResult {

    private final double weightedCaseCount;
    private final Object value;
    /**
     * The form that CrossValidation.combine adds up under UNWEIGHTED_SUM, kept apart from value,
     * which may be of any type.
     */
    private final Double numericValue;

    public DefaultCrossValidationTestResult(double weightedCaseCount, Object value, Double numericValue) {
        this.weightedCaseCount = weightedCaseCount;
        this.value = value;
        this.numericValue = numericValue;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    @Override
    public Double numericValue() {
        return numericValue;
    }
}
