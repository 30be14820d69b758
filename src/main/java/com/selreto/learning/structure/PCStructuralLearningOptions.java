package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;

import java.util.concurrent.CancellationException;

/**
 * Options for PC structural learning.
 * @see PCStructuralLearning
 */
public final class PCStructuralLearningOptions implements StructuralLearningOptions
{
    private Cancellation cancellation = new DefaultCancellation();
    private StructuralLearningProgress progress;
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();
    private IndependenceOptions independence = new IndependenceOptions();
    private BetaPrior evidenceOptions = new BetaPrior();
    private long maximumBatchSize = 100000;
    private int maximumConditional = 3;
    private int maximumTemporalOrder = 0;

    /**
     * Called to check for cancellation. The default is a DefaultCancellation.
     */
    @Override
    public final Cancellation getCancellation()
    {
        return cancellation;
    }

    @Override
    public final void setCancellation(Cancellation value)
    {
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        cancellation = value;
    }

    /**
     * Called to report progress (optional). The default is unset.
     */
    @Override
    public final StructuralLearningProgress getProgress()
    {
        return progress;
    }

    @Override
    public final void setProgress(StructuralLearningProgress value)
    {
        progress = value;
    }

    /**
     * Link constraints for this search. The default is an empty list.
     */
    @Override
    public final LinkConstraintCollection getLinkConstraints()
    {
        return linkConstraints;
    }

    /**
     * Options of the independence tests, among them the significance level.
     */
    public final IndependenceOptions getIndependence()
    {
        return independence;
    }

    /**
     * The prior that smooths the counts read from the data.
     */
    final BetaPrior getEvidenceOptions()
    {
        return evidenceOptions;
    }

    /**
     * The largest number of tests run in one pass over the data.
     */
    public final long getMaximumBatchSize()
    {
        return maximumBatchSize;
    }

    /**
     * The largest conditioning set of a test. The default is 3.
     */
    public final int getMaximumConditional()
    {
        return maximumConditional;
    }

    public final void setMaximumConditional(int value)
    {
        if (value < 0)
        {
            throw new IllegalArgumentException("Maximum conditional cannot be negative.");
        }
        maximumConditional = value;
    }

    /**
     * The largest time lag searched between temporal nodes; 0, the default, searches none.
     */
    public final int getMaximumTemporalOrder()
    {
        return maximumTemporalOrder;
    }

    /**
     * Throws CancellationException once cancellation is requested.
     */
    final void checkCancelled()
    {
        if (cancellation.getCancel())
        {
            throw new CancellationException();
        }
    }
}
