package com.selreto.inference;

/**
 * A mutable holder around fields to enable them to be set by reference
 */
final class TripleHolder<T1, T2, T3>
{
    /**
     * All fields start null until a callee assigns them.
     */
    public T1 first;
    public T2 second;
    public T3 third;
}
