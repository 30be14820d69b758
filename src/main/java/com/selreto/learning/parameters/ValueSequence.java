package com.selreto.learning.parameters;

/**
 * A weighted sequence of values.
 */
final class ValueSequence implements StateDistribution
{
	/**
	 * The values, which can contain nulls.
	 */
    private Double[] values;
    
    /**
     * The weight for the values
     */
    private double weight;
    
    /**
     * Create a new ValueSequence
     * @param values The values
     * @param weight The weight
     */
    public ValueSequence(Double[] values,double weight)
    {
        // The array is stored as given, not copied, so later changes by the caller are visible
        // here.
        this.weight = weight;
        this.values = values;
    }
    
    /**
     * Returns a copy of the values.
     */
    @Override
    public final Double[] getValues()
    {
    	// Returns a copy, so changes to the returned array do not affect this sequence; entries
    	// may be null.
    	Double[] returnvalues = new Double[values.length];
    	System.arraycopy(values, 0, returnvalues, 0,values.length);
    	return returnvalues;
    }
    
    /**
     * Returns the weight
     */
    @Override
    public final double getWeight()
    {
        return this.weight;
    }
    
    /**
     * Returns the size
     */
    @Override
    public final int getSize()
    {
        return this.values.length;
    }
    
    /**
     * Returns the value
     * @param index The index into the values array
     */
    @Override
    public final Double getValue(int index)
    {
        // May return null for a missing value.
        return this.values[index];
    }
}
