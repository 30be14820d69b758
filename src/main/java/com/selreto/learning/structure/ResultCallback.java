package com.selreto.learning.structure;

/**
 * Receives the result of each independence test or fit, tagged with its index.
 */
interface ResultCallback<K, V>
{
    void onResult(K key, V value);
}
