/*
 * Mutable holder for a boxed integer, so it can be set by reference and may be null.
 */
package com.selreto.inference;

final class IntegerHolder
{
    public Integer value;
}
