package com.selreto.inference;

/**
 * How a query's result is compared with its result under the base evidence: DIFFERENCE is the
 * current value less the base value, LIFT the current value over the base value.
 */
public enum QueryComparison {
    NONE,
    DIFFERENCE,
    LIFT
}
