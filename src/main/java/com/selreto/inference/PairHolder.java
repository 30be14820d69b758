package com.selreto.inference;

/**
 * A mutable holder around fields to enable them to be set by reference
 */
final class PairHolder<T1, T2>
{
    /**
     * Both fields start null; callers read them after the callee fills them, as with
     * normalizeLogTable.
     */
    public T1 first;
    public T2 second;
}
