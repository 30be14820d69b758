package com.selreto.inference;

/**
 * The kind of evidence set on a variable. TEMPORAL summarises a temporal variable that has
 * evidence at some time; at one time its evidence is HARD, SOFT or NONE.
 */
public enum EvidenceType {
    NONE,
    HARD,
    SOFT,
    TEMPORAL
}
