/*
 * Wraps a Distribution so it can serve as a hash key whose identity is its set of sorted
 * variables, with time indexes compared only when matchTime is set. equals and hashCode read only
 * getSortedVariables, and the wrapped distribution is required to be non-null.
 */
package com.selreto.learning.structure;

import com.selreto.Distribution;
import com.selreto.VariableContext;

final class DistributionKey
{
    private boolean matchTime=true;
    private Distribution distribution;

    public DistributionKey(Distribution distribution, boolean matchTime)
    {
        if(distribution==null)
            throw new NullPointerException();

        this.distribution=distribution;
        this.matchTime=matchTime;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if(obj==null) return false;
        if(!(obj instanceof DistributionKey)) return false;
        Distribution a = this.distribution;
        Distribution b = ((DistributionKey)obj).distribution;

        // Sizes are checked first, so equal sizes plus containment make two keys equal; the
        // matchTime flag comes from this key, not from the other one.
        if(a.getSortedVariables().size()!=b.getSortedVariables().size()) return false;

        return a.getSortedVariables().containsAll(b.getSortedVariables(), this.matchTime);
    }

    @Override
    public final int hashCode()
    {
        // Summing the hashes makes the result independent of variable order; a null time adds
        // nothing, and times are ignored entirely when matchTime is false.
        int hash=0;
        Distribution distribution = this.distribution;
        for(int i=0;i<distribution.getSortedVariables().size();i++)
        {
            VariableContext c = distribution.getSortedVariables().get(i);
            hash+=c.getVariable().hashCode();
            if(this.matchTime && c.getTime()!=null)
            {
                hash+=Integer.valueOf(c.getTime()).hashCode();
            }
        }
        return hash;
    }
}
