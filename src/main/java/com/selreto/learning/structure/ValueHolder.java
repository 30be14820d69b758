/*
 * Mutable one-value box, used as an out-parameter such as StateSampler's Cholesky success flag.
 */
package com.selreto.learning.structure;

final class ValueHolder<T> {
    public T value;
}
