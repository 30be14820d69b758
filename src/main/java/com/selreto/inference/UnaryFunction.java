package com.selreto.inference;

/**
    A function accepting 1 parameter.
 */

interface UnaryFunction<T1, TResult>
{
    /**
        Applies the function to the parameters.
        <param name="arg1">The first parameter.</param>
        <returns>The result of calling the function.</returns>
     */
    TResult apply(T1 arg1);
}
