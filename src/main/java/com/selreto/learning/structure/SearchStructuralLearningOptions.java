package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Options for search structural learning.
 * @see SearchStructuralLearning
 */
public final class SearchStructuralLearningOptions implements StructuralLearningOptions
{
    private Cancellation cancellation = new DefaultCancellation();
    private StructuralLearningProgress progress;
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();
    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();
    private BetaPrior fitOptions = new BetaPrior();
    private Integer maximumIterations;
    private int partitionCount = 5;
    private Stop stopping = new StopFlag();
    private boolean testIndependence = true;
    private Double tolerance;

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
     * Link constraints for this search: A_TO_B links are added at the start and kept,
     * NOT_A_TO_B_OR_B_TO_A links are never added. The default is an empty list.
     */
    @Override
    public final LinkConstraintCollection getLinkConstraints()
    {
        return linkConstraints;
    }

    /**
     * Fills in missing values from a cluster model when the data has any. The default is a
     * RelevanceTreeInferenceFactory.
     */
    public final InferenceFactory getInferenceFactory()
    {
        return inferenceFactory;
    }

    public final void setInferenceFactory(InferenceFactory value)
    {
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        inferenceFactory = value;
    }

    /**
     * The prior that smooths the fitted distributions.
     */
    final BetaPrior getFitOptions()
    {
        return fitOptions;
    }

    /**
     * The largest number of moves, or null (the default) for no limit.
     */
    public final Integer getMaximumIterations()
    {
        return maximumIterations;
    }

    public final void setMaximumIterations(Integer value)
    {
        if (value != null && value < 0)
        {
            throw new IllegalArgumentException("Maximum iterations cannot be negative.");
        }
        maximumIterations = value;
    }

    /**
     * The number of cross validation folds that score each move. The default is 5.
     */
    public final int getPartitionCount()
    {
        return partitionCount;
    }

    public final void setPartitionCount(int value)
    {
        if (value < 2)
        {
            throw new IllegalArgumentException("Partition count must be 2 or more.");
        }
        partitionCount = value;
    }

    /**
     * Stops the search between moves once set.
     */
    public final Stop getStopping()
    {
        return stopping;
    }

    /**
     * Whether unconditional independence tests run first, so that only dependent pairs can be
     * linked. The default is true.
     */
    public final boolean getTestIndependence()
    {
        return testIndependence;
    }

    public final void setTestIndependence(boolean value)
    {
        testIndependence = value;
    }

    /**
     * The smallest relative gain in the scores of the changed families for which a move is made,
     * or null for the default.
     */
    public final Double getTolerance()
    {
        return tolerance;
    }

    public final void setTolerance(Double value)
    {
        tolerance = value;
    }

    /**
     * The tolerance, or 0.001 when it is null.
     */
    public final double getToleranceOrDefault()
    {
        return tolerance != null ? tolerance : 0.001;
    }
}
