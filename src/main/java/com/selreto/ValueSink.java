package com.selreto;

/** Receives a sequence of values, one at a time. */
public interface ValueSink {

    void accept(double value);
}
