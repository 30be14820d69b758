package com.selreto.inference;

/**
    A function accepting 2 parameters.
 */

interface BinaryFunction<T1, T2, TResult>
{
    /**
        Applies the function to the parameters.
        <param name="arg1">The first parameter.</param>
        <param name="arg2">The second parameter.</param>
        <returns>The result of calling the function.</returns>
     */
    TResult apply(T1 arg1, T2 arg2);
}
