package com.selreto;

/** The kind of change made to a collection. */
public enum CollectionAction {
    INSERT,
    REMOVE,
    REPLACE,
    CLEAR
}
