/*
 * Holds two doubles that are set only in the constructor and have no setters, so a pair keeps its
 * values once built.
 */
package com.selreto.learning.structure;

/** 
 * Immutable pair of doubles
 * 
 */
final class DoublePair
{
    private double first;
    private double second;
    
    public DoublePair(double first,double second)
    {
        this.first = first;
        this.second = second;
    }
    
    public final double getFirst() { return this.first; }
    public final double getSecond() { return this.second; }
    
}
