package com.selreto;

/** The kind of temporal node: contemporal nodes appear once, temporal nodes in every time slice, initial nodes feed the first slice and terminal nodes follow the last. */
public enum TemporalType {
    CONTEMPORAL,
    INITIAL,
    TEMPORAL,
    TERMINAL
}
