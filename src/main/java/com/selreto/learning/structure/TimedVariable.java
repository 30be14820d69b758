/*
 * Pairs a variable with an optional time that is zero or negative. The constructor rejects a null
 * variable, a temporal variable without a time, and any positive time, so every instance satisfies
 * these rules.
 */
package com.selreto.learning.structure;

import com.selreto.TemporalType;
import com.selreto.Variable;

final class TimedVariable
{
    private Variable variable;
    private Integer time;
    
    TimedVariable(Variable variable,Integer time)
    {
        if (variable==null) throw new NullPointerException("variable");
        
        if (variable.getNode().getTemporalType()==TemporalType.TEMPORAL && time==null)
        {
            throw new IllegalStateException("A temporal variable must have an associated time");
        }
        
        if (time!=null && time>0)
        {
            throw new IllegalArgumentException("Time cannot be positive");
        }
        
        this.variable = variable;
        this.time = time;        
    }
    
    /**
     * Works only for a variable whose node is not temporal, since the time here is null.
     */
    TimedVariable(Variable variable)
    {
        this(variable,null);
    }    
    
    public final Variable getVariable() { return this.variable; }
    public final Integer getTime() { return this.time; }

}
