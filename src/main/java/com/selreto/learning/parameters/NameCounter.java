package com.selreto.learning.parameters;

/**
 * Hands out the suffixes 1, 2, 3 ... that keep the names of copied nodes and variables unique.
 */
class NameCounter {

    private int count;

    public String next() {
        count++;
        return Integer.toString(count);
    }
}
