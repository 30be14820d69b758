/*
 * Mutable pair with two public fields of independent types and identity equality.
 */
package com.selreto.analysis;

final class Pair<T, U> {
    public T first;
    public U second;
}
