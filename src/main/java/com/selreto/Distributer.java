package com.selreto;

/**
 * Runs one phase of a distributed computation: the configuration is written first, then
 * distribute runs the phase over the partitions of the data and returns their merged output.
 */
public interface Distributer<T> {

    NameValuesWriter getConfiguration();

    NameValuesReader distribute(T context);
}
