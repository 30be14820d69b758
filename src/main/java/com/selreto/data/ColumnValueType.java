package com.selreto.data;

/** How the cells of a column are matched to the states of a discrete variable: by zero-based state index, by state value, or by state name. */
public enum ColumnValueType {
    INDEX,
    VALUE,
    STATE_NAME
}
