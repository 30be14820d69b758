package com.selreto.learning.structure;

/**
 * Typed base of a result callback.
 */
abstract class ResultCallbackBase<K, V> implements ResultCallback<K, V>
{
}
