package com.selreto.learning.parameters;

/**
 * A value handed back through an argument.
 */
class ResultHolder<T> {
    public T value;
}
