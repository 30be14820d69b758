/*
 * Generic two-argument function that returns a result of a third type.
 */
package com.selreto.learning.structure;

interface BinaryFunction<T1,T2,TResult>
{
    TResult apply(T1 arg1, T2 arg2);
}
