/*
 * Callback that takes two independently typed values at once and returns nothing.
 */
package com.selreto.inference;

interface PairConsumer<T1, T2>
{
    void accept(T1 first, T2 second);

}
