package com.selreto;

/** Writes named binary values. */
public interface NameValuesWriter {

    void write(String id, WriteStreamAction action);
}
