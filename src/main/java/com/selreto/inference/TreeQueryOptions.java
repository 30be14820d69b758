package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

/**
 * Options for TreeQuery.query. Implied evidence and tree width both default to true.
 */
public final class TreeQueryOptions implements QueryOptions
{
    private boolean impliedEvidenceEnabled = true;
    private boolean treeWidth = true;

    public TreeQueryOptions()
    {
    }

    /**
     * A null source throws. Otherwise InferenceHelper.copyOptions fills this instance from the given
     * options.
     */
    public TreeQueryOptions(QueryOptions queryOptions)
    {
        if (queryOptions == null)
        {
            throw new NullPointerException("queryOptions");
        }

        InferenceHelper.copyOptions(queryOptions, this, false);
    }

    public final boolean getTreeWidth()
    {
        return treeWidth;
    }

    /**
     * Defaults: no log likelihood, no conflict, no terminal time, a fresh DefaultCancellation,
     * query evidence retained, SUM propagation and the default decision algorithm.
     */
    private boolean logLikelihood;
    private boolean conflict;
    private Integer terminalTime;
    private Cancellation cancellation = new DefaultCancellation();
    private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
    private PropagationMethod propagation = PropagationMethod.SUM;
    private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;

    /**
     * Setting the current value returns early and changes nothing.
     */
    public final void setTreeWidth(boolean value)
    {
        if ((this.treeWidth == value))
        {
            return;
        }

        this.treeWidth = value;

    }

    public final boolean getIsImpliedEvidenceEnabled()
    {
        return impliedEvidenceEnabled;
    }

    public final void setIsImpliedEvidenceEnabled(boolean value)
    {
        if ((this.impliedEvidenceEnabled == value))
        {
            return;
        }

        this.impliedEvidenceEnabled = value;

    }

    //
    // Returns current terminal time 
    //
    // @return the terminal time    
    // @see QueryOptions#setTerminalTime(Integer).
    //
    @Override
    public final Integer getTerminalTime()
    {
        return terminalTime;
    }

    //
    // Sets the terminal time. 
    //
    // @see #getTerminalTime().
    // @param value the terminal time
    //
    @Override
    public final void setTerminalTime(Integer value)
    {

        // Two nulls count as equal. The non-null case uses equals because == on boxed Integer
        // compares references, and values outside -128..127 are not guaranteed to share an
        // instance.
        if (this.terminalTime == null && value == null)
        {
            return;
        }

        if (this.terminalTime != null && this.terminalTime.equals(value))
        {
            return;
        }

        this.terminalTime = value;
    }

    // Returns the propagation method to use for the query.

    // @return Current propagation method.           
    // @see QueryOptions#setPropagation(PropagationMethod).
    @Override
    public final PropagationMethod getPropagation()
    {
        return this.propagation;
    }

    // Sets the propagation method to use for the query.
    //        
    // @see QueryOptions#getPropagation().          
    // @param value the propagation method
    @Override
    public final void setPropagation(PropagationMethod value)
    {

        // Enum values are singletons, so == is a full equality test here.
        if (this.propagation == value)
        {
            return;
        }

        this.propagation = value;

    }

    // Gets the decision algorithm to use for the query.
    @Override
    public final DecisionAlgorithm getDecisionAlgorithm()
    {
        return this.decisionAlgorithm;
    }

    // Sets the decision algorithm to use for the query.
    //        
    // @param value the decision algorithm
    @Override
    public final void setDecisionAlgorithm(DecisionAlgorithm value)
    {

        if (this.decisionAlgorithm == value)
        {
            return;
        }

        this.decisionAlgorithm = value;

    }

    // Returns information to implement asynchronous cancellation.
    // @return the Cancellation to use for this query.        
    // @see QueryOptions#setCancellation(Cancellation).
    @Override
    public final Cancellation getCancellation()
    {
        return cancellation;
    }

    // Sets information to implement asynchronous cancellation.
    // @param value The <c>Cancellation</c> to use for this query.
    // @see QueryOptions#getCancellation().    
    @Override
    public final void setCancellation(Cancellation value)
    {
        // The comparison is by reference, so a different Cancellation instance always replaces the
        // current one.
        if (this.cancellation == value)
        {
            return;
        }

        this.cancellation = value;
    }

    //
    // Returns the current evidence log likelihood mode. If set to true, the log likelihood will be
    // returned after a query.
    // By default this option is set to false.
    //
    // @see #setLogLikelihood(boolean)
    // @return returns true if the log likelihood will be calculated.
    //
    @Override
    public final boolean getLogLikelihood()
    {
        return logLikelihood;
    }

    //
    // Sets the evidence log likelihood mode. If set to true, the log likelihood will be
    // returned after a query.
    // By default this option is set to false.
    //
    // @see #getLogLikelihood()
    // @param value whether or not log likelihood should be calculated.
    //
    @Override
    public final void setLogLikelihood(boolean value)
    {
        if (this.logLikelihood == value)
        {
            return;
        }

        this.logLikelihood = value;
    }

    //
    // Gets the conflict mode.
    // By default this option is set to <c>false</c>.
    //
    // @see QueryOutput#getConflict()
    // @return returns true if the conflict will be calculated.
    //
    @Override
    public final boolean getConflict()
    {
        return conflict;
    }

    //
    // Sets the conflict mode.
    // By default this option is set to <c>false</c>.
    //
    // @see #getConflict()
    // @param value whether or not conflict should be calculated.
    //
    @Override
    public final void setConflict(boolean value)
    {
        if (this.conflict == value)
        {
            return;
        }

        this.conflict = value;
    }

    @Override
    public final QueryEvidenceMode getQueryEvidenceMode()
    {
        return this.queryEvidenceMode;
    }

    /**
     * The default is RETAIN_QUERY_EVIDENCE.
     */
    @Override
    public final void setQueryEvidenceMode(QueryEvidenceMode value)
    {
        if (this.queryEvidenceMode == value)
        {
            return;
        }

        this.queryEvidenceMode = value;
    }
}
