package com.selreto.statistics;

/** The base of the logarithms in a statistic. */
public enum LogarithmBase {
    /** Base e. */
    NATURAL
}
