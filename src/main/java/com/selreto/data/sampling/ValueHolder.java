/*
 * A mutable single-value box that methods set as an output parameter.
 */
package com.selreto.data.sampling;

final class ValueHolder<T1> {

    public T1 value;
}
