package com.selreto;

/** Whether a variable is discrete or continuous. */
public enum VariableValueType {
    DISCRETE,
    CONTINUOUS
}
