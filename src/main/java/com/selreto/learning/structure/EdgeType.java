/*
 * Lists the three edge directions. copyValues returns a copy of the values array.
 */
package com.selreto.learning.structure;

enum EdgeType
{
    UNDIRECTED,
    X_TO_Y,
    Y_TO_X;
    
    public static EdgeType[] copyValues()
    {
        return EdgeType.values().clone();
    }
}
