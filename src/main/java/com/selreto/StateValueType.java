package com.selreto;

/** The kind of value that the states of a discrete variable carry. */
public enum StateValueType {
    NONE,
    INTEGER,
    BOOLEAN,
    DOUBLE_INTERVAL
}
