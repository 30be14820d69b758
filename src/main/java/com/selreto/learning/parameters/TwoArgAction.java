/*
 * Package-local callback that takes two typed arguments and returns nothing.
 */
package com.selreto.learning.parameters;

interface TwoArgAction<T1, T2 extends Object> {
    void accept(T1 t, T2 u);
}
