/*
 * Generic one-argument function that maps a T1 value to a TResult.
 */
package com.selreto.learning.structure;

interface UnaryFunction<T1,TResult>
{
    TResult apply(T1 arg);
}
