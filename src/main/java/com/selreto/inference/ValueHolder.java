package com.selreto.inference;

/**
 * A mutable holder around a field to enable it to be set by reference
 */
final class ValueHolder<T1>
{
    /**
     * Starts null until a callee assigns it.
     */
    public T1 value;
}
