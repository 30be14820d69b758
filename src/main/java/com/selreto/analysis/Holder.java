/*
 * Mutable box for one value, passed where a call can set an output.
 */
package com.selreto.analysis;

final class Holder<T> {
    public T value;
}
