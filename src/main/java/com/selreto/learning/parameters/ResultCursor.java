/*
 * Declares a result cursor through hasMore, getResult and advance.
 */
package com.selreto.learning.parameters;

interface ResultCursor<T>
{
    boolean hasMore();
    T getResult();
    void advance();
}
