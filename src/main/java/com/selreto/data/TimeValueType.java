package com.selreto.data;

/** How the time column of temporal data is read: INDEX holds the zero-based time slice; VALUE holds ordered values, the slices of each case being numbered 0, 1, 2 in that order. */
public enum TimeValueType {
    INDEX,
    VALUE
}
