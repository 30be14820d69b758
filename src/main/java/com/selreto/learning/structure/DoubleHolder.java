/*
 * Mutable box for a single double, read and written through its public field.
 */
package com.selreto.learning.structure;

final class DoubleHolder
{
    public double value;
}
