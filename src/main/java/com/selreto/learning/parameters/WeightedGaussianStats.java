/*
 * Keeps weighted means of x and y and their comoment, stored already divided by the total weight,
 * so it equals the weighted covariance. add folds in one weighted point incrementally, and merge
 * combines a whole other accumulation with the same formulas. An empty instance has zero weight,
 * so its first add or merge takes the incoming values unchanged.
 */
package com.selreto.learning.parameters;

/**
 * Weighted running means and co-moment of two values.
 */
final class WeightedGaussianStats
{
    private double weight;
    private double meanX;
    private double meanY;
    private double comoment;

    /**
     * Restores a state directly; comoment must already be normalised by weight, as add and merge
     * keep it.
     */
    public final void set(double weight,double meanX,double meanY,double comoment)
    {
        this.weight = weight;
        this.meanX = meanX;
        this.meanY = meanY;
        this.comoment = comoment;
    }

    public final void merge(WeightedGaussianStats stats)
    {
        if (stats.weight == 0)
        {
            return;
        }

        // w1 is the incoming share of the combined weight and w2 the existing share; since
        // stats.weight is positive, w is never zero here.
        double w = this.weight + stats.weight;
        double w1 = stats.weight / w;
        double w2 = this.weight / w;

        double x = stats.meanX - this.meanX;
        double y = stats.meanY - this.meanY;

        this.meanX += w1 * x;
        this.meanY += w1 * y;
        // Combines both covariances with a shift term for the gap between the two means, each
        // weighted by its share.
        this.comoment = w2 * (this.comoment + w1 * x * y) + w1 * stats.comoment;
        this.weight = w;
    }

    public final void add(double x, double y, double weight)
    {
        if (weight < 0)
        {
            throw new IllegalArgumentException("weight cannot be negative");
        }

        if (weight == 0)
        {
            return; // ignore effectively
        }

        // On the first point this.weight is 0, so w1 is 1 and w2 is 0, which sets the means to x
        // and y and the comoment to 0.
        double w1 = weight / (this.weight + weight);
        double w2 = this.weight / (this.weight + weight);

        double x2 = x - this.meanX;
        this.meanX += w1 * x2;
        double y2 = y - this.meanY;
        this.meanY += w1 * y2;
        // Points (0,0) then (2,4), each with weight 1, give means 1 and 2 and comoment 0.5 * 0.5 *
        // 2 * 4 = 2, the covariance of the two points.
        this.comoment = w2 * (this.comoment + w1 * x2 * y2);
        this.weight += weight;
    }

    public final double getWeight(){
        return this.weight;
    }

    public final double getMeanX(){
        return this.meanX;
    }

    public final double getMeanY(){
        return this.meanY;
    }

    public final double getComoment(){
        return this.comoment;
    }

    /**
     * Null distinguishes an empty accumulation from one whose covariance really is zero.
     */
    public final Double getComomentOrNull()
    {
        if (this.weight == 0)
        {
            return null;
        }
        else
        {
            return this.comoment;
        }
    }

}
