package com.selreto.analysis;

/** The outcome of testing one fold's model for one metric. */
public interface CrossValidationTestResult {

    Object getValue();

    /** The weighted number of cases tested. */
    double getWeightedCaseCount();

    /** The value as a number, when it is one. */
    Double numericValue();
}
