package com.selreto.inference;

/**
 * Whether evidence on a query's own variables is kept, or retracted so that the query gives
 * their distribution given the rest of the evidence.
 */
public enum QueryEvidenceMode {
    RETAIN_QUERY_EVIDENCE,
    RETRACT_QUERY_EVIDENCE
}
