/*
 * Holds one non-negative count per category and gives each category's probability as its share of
 * the summed count, plus a variance for that probability that shrinks as the total grows.
 */
package com.selreto.learning.parameters;

final class CountDistribution 
{
    private double[] counts;
    private double total;
    
    public CountDistribution(double[] counts)
    {
        if (counts.length==0)
        {
            throw new UnsupportedOperationException("Zero dimensional distributions not supported");
        }
        
        // The input is copied, so later changes to the caller's array do not alter the counts or
        // the cached total.
        this.counts = new double[counts.length];
        for (int i=0;i<counts.length;i++)
        {
            double count = counts[i];
            if (count<0)
            {
                throw new IllegalArgumentException("Counts cannot be negative");                
            }
            this.counts[i] = count;
            this.total += count;
        }
        // The check runs after summing, so finite counts whose sum overflows to infinity are also
        // rejected.
        if (Double.isInfinite(this.total))
        {
            throw new UnsupportedOperationException("Infinite counts not supported");
        }
    }
    
    public final double probability(int index)
    {
        // An all-zero distribution has no defined proportions.
        if (this.total==0)
        {
            throw new IllegalStateException();
        }
        return this.counts[index] / this.total;
        
    }
    
    public final double variance(int index)
    {
        double p = probability(index);
        // With counts {3, 1} the total is 4, probability(0) is 0.75 and the variance is 0.75 *
        // 0.25 / 5 = 0.0375.
        return ((p * (1 - p)) / (1 + this.total));
        
    }
    
}
