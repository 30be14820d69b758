package com.selreto.learning.structure;

/// <summary>
/// Holds a pair of values.
/// </summary>
final class ValuePair<T, U> {
    /**
     * Out parameters for two results; null until assigned.
     */
    public T first;
    public U second;
}
