/*
 * A mutable pair of public fields that methods fill as output parameters.
 */
package com.selreto.data.sampling;

public final class Pair<T1, T2> {
    public T1 first;
    public T2 second;
}
