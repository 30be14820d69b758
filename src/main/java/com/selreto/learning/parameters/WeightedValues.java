/*
 * Pairs an array of values with a single weight, both exposed as public fields.
 */
package com.selreto.learning.parameters;

final class WeightedValues 
{
    public double[] values;
    public double weight;
}
