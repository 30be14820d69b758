/*
 * Package-local functional interface mapping two typed arguments to one result.
 */
package com.selreto.learning.parameters;

interface BinaryFunction<T1, T2, TResult> {
    TResult apply(T1 value1, T2 value2);
}
