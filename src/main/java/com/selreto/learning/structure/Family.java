/*
 * Describes a candidate dependency between timed variables x and y, optionally given conditioners,
 * and computes at construction how many parameters the family needs. The count multiplies the
 * state counts of its discrete members. When any member is not discrete, that product is scaled by
 * the mean, variance and covariance statistics of the non-discrete ones. toString prints x, a
 * separator symbol, y, and then the conditioners after a bar.
 */
package com.selreto.learning.structure;

import com.selreto.VariableValueType;

import java.util.Collections;
import java.util.List;

/**
 * Specifies a family to include or exclude
 * 
 */
final class Family
{
    /**
     * Shared immutable empty list used when no conditioners are given, so getConditioners does not
     * return null.
     */
    private static final List<TimedVariable> emptyConditioners = Collections.emptyList();
    private TimedVariable x;
    private TimedVariable y;
    private List<TimedVariable> conditioners;
    private long configCount;
        
    public Family(TimedVariable x,TimedVariable y)
    {
        this(x,y,null);        
    }
    
    public Family(TimedVariable x,TimedVariable y,List<TimedVariable> conditioners)
    {
        if (x==null)
        {
            throw new NullPointerException("x");
        }
        
        if (y==null)
        {
            throw new NullPointerException("y");
        }
        
        this.x = x;
        this.y = y;
        
        if (conditioners==null)
        {
            this.conditioners = emptyConditioners;
        }
        else
        {
            // The caller's list is wrapped, not copied. Later changes the caller makes show
            // through, but configCount, computed once below, does not follow them.
            this.conditioners = Collections.unmodifiableList(conditioners);
        }        
        
        this.configCount = countConfigurations(this);
    }
    
    public final long getConfigCount()
    {
        return this.configCount;
    } 
    
    private static long countConfigurations(Family family)
    {
        long count = 1;

        int nonDiscreteCount = 0;
        int nondDiscreteConditioners = 0;

        if (family.x.getVariable().getValueType()==VariableValueType.DISCRETE)
        {
            count *= family.x.getVariable().getStates().size();
        }
        else
        {
            nonDiscreteCount += 1;
        }

        if (family.y.getVariable().getValueType()==VariableValueType.DISCRETE)
        {
            count *= family.y.getVariable().getStates().size();
        }
        else
        {
            nonDiscreteCount += 1;
        }

        for (TimedVariable conditioner : family.conditioners)
        {
            if (conditioner.getVariable().getValueType()==VariableValueType.DISCRETE)
            {
                count *= conditioner.getVariable().getStates().size();
            }
            else
            {
                nondDiscreteConditioners += 1;
            }
        }

        // if all discrete (we have everything we need), return
        if (nonDiscreteCount == 0 && nondDiscreteConditioners == 0)
        {
            // When every member is discrete, the result is just the product of state counts. For
            // example, 2, 3 and 4 states give 24.
            return count;
        }

        // for each discrete combination (of count),
        // we have the full set of non discrete states
        // or more precisely their sufficient statistics      

        // calculate how many statistics we need
        // to compute mean and variance
        int meanCount = nonDiscreteCount;
        int varCount = nonDiscreteCount;
        int covarCount = (nonDiscreteCount * nonDiscreteCount - nonDiscreteCount) / 2;
        int weightCount = 0;
        
        int nonDiscreteCountTotal = meanCount + varCount + covarCount + weightCount;
        
        // Each discrete configuration gets the means, variances and pairwise covariances of the
        // non-discrete x and y, plus one term per non-discrete conditioner for each non-discrete x
        // or y. Example: x discrete with 3 states, y continuous and one continuous conditioner
        // give count 3, nonDiscreteCount 1 and statistics 1+1+0=2, so the result is 3*(2+1*1)=9.
        return count * (nonDiscreteCountTotal + nondDiscreteConditioners * nonDiscreteCount);
    }
    
    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        appendNode(builder,this.x);
        builder.append(" \u2210 ");
        appendNode(builder,this.y);
        
        // The first conditioner is preceded by " | " and later ones by a comma. For example,
        // conditioners C and D with no time append " | C,D".
        for (int i=0;i<this.conditioners.size();i++)
        {
            if (i==0)
            {
                builder.append(" | ");
            }
            else
            {
                builder.append(",");
            }
            appendNode(builder,this.conditioners.get(i));
        }
        
        return builder.toString();
    }
    
    private static void appendNode(StringBuilder builder,TimedVariable node)
    {
        builder.append(node.getVariable().getName());
        // A time is printed only when it is non-null, in brackets. For example, time -1 prints as
        // X[-1].
        if (node.getTime()!=null)
        {
            builder.append("[");
            builder.append(node.getTime().intValue());
            builder.append("]");
        }        
    }
    
    
    public final TimedVariable getX() { return this.x; }
    public final TimedVariable getY() { return this.y; }
    public final List<TimedVariable> getConditioners() { return this.conditioners; }
    
}
