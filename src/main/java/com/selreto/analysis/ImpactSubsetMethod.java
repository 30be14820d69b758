package com.selreto.analysis;

/** Whether a subset of evidence variables lists those whose evidence is applied, or those left out. */
public enum ImpactSubsetMethod {
    INCLUDE,
    EXCLUDE
}
