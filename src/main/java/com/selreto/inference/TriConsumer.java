/*
 * A callback that takes three arguments and returns nothing.
 */
package com.selreto.inference;

interface TriConsumer<T1, T2, T3> {
    void accept(T1 item1, T2 item2, T3 item3);
}
