package com.selreto.learning.parameters;

/**
 * Three values held together.
 */
class IteratorState<A, B, C> {
    public A first;
    public B second;
    public C third;
}
