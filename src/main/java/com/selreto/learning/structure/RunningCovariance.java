/*
 * Keeps a weighted running mean and covariance of fixed-dimension vectors, updated one weighted
 * vector at a time by add. Only the lower triangle is stored, and getCovariance swaps its indexes
 * so either order reads the same cell.
 */
package com.selreto.learning.structure;

/** 
 * Computes a running covariance matrix.
 * 
 */
class RunningCovariance
{
    private double[] mean;
    private double[][] covariance;
    private double[] diff;
    private double weight;
    
    private int dimension;
    public int getDimension() { return this.dimension; }
    
    public RunningCovariance(int dimension)
    {
        this.dimension = dimension;
        
        this.mean = new double[dimension];
        
        this.covariance = new double[dimension][];
        this.diff = new double[dimension];
        // triangular matrix
        for (int i=0;i<dimension;i++)
        {
            // Row i holds columns 0 to i, so covariance[i][j] requires j <= i.
            this.covariance[i] = new double[i + 1];
        }
    }
    
    public double getMean(int i)
    {
        return this.mean[i];
    }
    
    public double getVariance(int i)
    {
        double var = this.covariance[i][i];
        if (var<0) return 0; // guard against precision
        return var;
    }
    
    public double getCovariance(int i, int j)
    {
        if (i==j) return getVariance(i);
        if (i>j) return this.covariance[i][j];
        else return this.covariance[j][i];
    }
    
    public double getLogWeight()
    {
        return Math.log(this.weight);
    }
    
    public boolean hasWeight()
    {
        return this.weight>0.0; 
    }      
    
    public void add(double[] values,double weight)
    {
        if (values.length!=this.dimension)
        {
            throw new IllegalArgumentException("Invalid array length");
        }
        
        // weighted incremental update of mean and covariance
        
        if (Double.isNaN(weight))
        {
            throw new IllegalArgumentException("value cannot be NaN");
        }        
        
        // Zero and negative weights leave the state unchanged. With no positive weight added,
        // hasWeight is false and getLogWeight returns negative infinity.
        if (weight<=0) return; // ignore        
        
        double x;
        double newWeight = this.weight + weight;
        
        // f1 is the new vector's share of the total weight and f2 the old share. Example in one
        // dimension: after adding 0 with weight 1, adding 2 with weight 1 gives f1 = f2 = 0.5,
        // mean 1 and variance 0.5*(0 + 1*2) = 1.
        double f1 = weight / newWeight;
        double f2 = this.weight / newWeight;
        
        for (int i=0;i<this.dimension;i++)
        {            
            x = values[i] - this.mean[i];
            // diff keeps the deviation from the old mean, because x is then scaled and the inner
            // loop reads diff[j] for components already updated.
            this.diff[i] = x;
            
            this.mean[i] += (f1 * x);
            
            x *= f1;

            this.covariance[i][i] = f2*(this.covariance[i][i] + x * this.diff[i]);
            
            for (int j=0;j<i;j++)
            {               
                this.covariance[i][j] = f2*(this.covariance[i][j] + x * this.diff[j]);
            }
        }
        
        this.weight = newWeight;
    }
    

}
