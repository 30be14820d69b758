/*
 * Single-method callback that receives one item of type T1 per call.
 */
package com.selreto.inference;

interface ItemCallback<T1>
{
    void accept(T1 item);
}
