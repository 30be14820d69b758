package com.selreto;

/** The role of a variable: a random variable, a decision or a utility. */
public enum VariableKind {
    PROBABILITY,
    DECISION,
    UTILITY
}
