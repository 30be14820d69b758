/*
 * Package-local functional interface mapping one typed argument to a typed result.
 */
package com.selreto.learning.parameters;

interface UnaryFunction<T1, TResult> {
    TResult apply(T1 value);
}
