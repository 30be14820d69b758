package com.selreto;

/** Holds a value that a method hands back to its caller. */
final class Flag<T> {

    public T value;
}
