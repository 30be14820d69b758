/*
 * Adapts an Iterator to ResultCursor: hasMore pulls the next element and getResult returns it.
 */
package com.selreto.learning.parameters;

import java.util.Iterator;

final class IteratorCursor<T> implements ResultCursor<T> {

    private Iterator<T> iterator;
    private T value;

    /**
     * Constructor.
     *
     * @param iterator Iterator
     */
    public IteratorCursor(Iterator<T> iterator) {
        this.iterator = iterator;

    }

    @Override
    public final boolean hasMore() {
        if (iterator.hasNext()) {
            value = iterator.next();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public final T getResult() {
        // Null before the first hasMore; after the iterator is exhausted it still holds the last
        // element.
        return value;
    }

    /**
     * No resources to release, so advance does nothing.
     */
    @Override
    public final void advance() {
    }

}
