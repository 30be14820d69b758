/*
 * Ties a queued distribution to its variable and time (null when there is none) so the query
 * result can be cached after the query.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Variable;

final class QueryItem 
{
    public Variable variable;
    public Integer time;
    public Distribution distribution;

    public QueryItem(Variable variable, Integer time, Distribution distribution)
    {
        this.variable = variable;
        this.time = time;
        this.distribution = distribution;
    }
}
