package com.selreto.learning.structure;

/**
 * Receives values one at a time.
 */
interface Callback<T>
{
    void accept(T value);
}
