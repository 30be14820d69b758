/*
 * Maps an unordered pair of variables, each with an optional time, to a value. A pair with both
 * times null uses one integer key in pairs. Any pair with a time encodes each node as its index
 * plus the negated time times the network size, and sorts the two codes. The smaller code selects
 * an inner map in conditionalPairs and the larger code keys it. put and get use the same ordering,
 * so swapping x and y finds the same entry.
 */
package com.selreto.learning.structure;

import java.util.HashMap;
import java.util.Map;

final class PairMap<T>
{
    private final int size;
    
    private final Map<Integer,T> pairs = new HashMap<Integer,T>();    
    private final Map<Integer,Map<Integer,T>> conditionalPairs = new HashMap<Integer,Map<Integer,T>>();
    
    public PairMap(int bbnSize)
    {
        this.size = bbnSize;
    }
    
    public final void put(int x,Integer xTime,int y,Integer yTime,T value)
    {                
        if (xTime==null && yTime==null)
        {
            int key = encodePair(x,y);            
            this.pairs.put(key,value);
        }
        else            
        {
            ValuePair<Integer,Integer> ordered = new ValuePair<Integer,Integer>();
            orderKey(x,xTime,y,yTime,ordered);
            
            Integer orderedKey1 = ordered.first;
            Integer orderedKey2 = ordered.second;

            Map<Integer, T> dict;
            // The inner map for the first code is created the first time that code is used.
            if (!this.conditionalPairs.containsKey(orderedKey1))
            {
                dict = new HashMap<Integer,T>();
                this.conditionalPairs.put(orderedKey1, dict);
            }
            else
            {
                dict = this.conditionalPairs.get(orderedKey1);
            }

            dict.put(orderedKey2,value);       
        }
    }
    
    private void orderKey(int x,Integer xTime,int y,Integer yTime,ValuePair<Integer,Integer> output)
    {
        int xHash = 0;
        int yHash = 0;
        try
        {
            xHash = encodeNode(x,xTime);
            yHash = encodeNode(y,yTime);
            
            if (xHash>yHash)
            {
                int t = xHash;
                xHash = yHash;
                yHash = t;
            }
        }
        finally
        {
            output.first = xHash;
            output.second = yHash;
        }
    }
    
    public final T get(int x,Integer xTime,int y,Integer yTime)
    {
        T result = null;
        if (xTime==null && yTime==null)
        {
            int key = encodePair(x,y);
            result = this.pairs.get(key);
        }
        else
        {
            ValuePair<Integer,Integer> ordered = new ValuePair<Integer,Integer>();
            orderKey(x,xTime,y,yTime,ordered);
            
            Integer orderedKey1 = ordered.first;
            Integer orderedKey2 = ordered.second;

            Map<Integer, T> dict;

            if (!this.conditionalPairs.containsKey(orderedKey1))
                return null;
            else
                dict = this.conditionalPairs.get(orderedKey1);

            result =  dict.get(orderedKey2);
        }
        
        return result;        
    }
    
    
    private int encodeNode(int index,Integer time)
    {        
        if (time==null)
        {
            time = 0;
        }
        else
        {
            if (time>0)
            {
                throw new IllegalStateException();
            }
        }
        // For example, with size 10, index 3 at time -2 encodes as 23, and index 3 with a null or
        // zero time as 3. Codes stay distinct while every index is below size, and a positive time
        // throws IllegalStateException.
        return (-time * this.size) + index;        
    }  
    
    private int encodePair(int x,int y)
    {
        int key;
        // The smaller index goes first. For example, with size 10, both (7,2) and (2,7) give 27.
        if (x > y)
        {
            key = (y * this.size) + x;
        }
        else
        {
            key = (x * this.size) + y;
        }
        return key;
    }
  
}
