/*
 * Holds per-decision data for one solve: the decision variable, its base table and feasibility
 * mask, the CLGaussian filled by each query, and contexts that order the decision last so
 * maximizeUtility can group each parent configuration's rows.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;

import java.util.List;

final class DecisionState 
{
    
    // the outcome of this class is to set the decision node's CPT

    public DecisionState(Variable variable, Table baseTable, CLGaussian gaussian, List<VariableContext> contexts, Table mask)
    {
        this.gaussian = gaussian;
        this.variable = variable;
        this.contexts = contexts;
        this.mask = mask;
        this.baseTable = baseTable;
    }

    private Variable variable;

    private Table baseTable;

    public final Table getBaseTable()
    {
        return this.baseTable;
    }

    private Table mask;

    public final Table getMask()
    {
        return this.mask;
    }

    public final Variable getVariable()
    {
        return this.variable;
    }

    // ordered with decision last
    private List<VariableContext> contexts;

    public final List<VariableContext> getContexts()
    {
        return this.contexts;
    }

    private CLGaussian gaussian;

    public final CLGaussian getGaussian()
    {
        return this.gaussian;
    }
}
