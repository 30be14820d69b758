package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Node;

/**
 * Options for Chow Liu structure search.
 * @see ChowLiuStructuralLearning
 */
public final class ChowLiuStructuralLearningOptions implements StructuralLearningOptions
{
    /**
     * Never null, because the setter rejects null, so callers can use it without a check.
     */
    private Cancellation cancellation = new DefaultCancellation();
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();
    /**
     * The setter keeps this at 1 or more.
     */
    private long maximumBatchSize = 100000;
    private Double threshold = null; // TODO: Threshold currently has no effect
    private Node root = null;
    /**
     * Called to check for cancellation.
     * The default is a DefaultCancellation.
     */
    @Override
    public final Cancellation getCancellation()
    {
        return cancellation;
    }

    /**
     * Setting the current instance again does nothing; any other null value throws.
     */
    @Override
    public final void setCancellation(Cancellation value)
    {
        if (cancellation == value)
        {
            return;
        }
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        cancellation = value;
    }
    private StructuralLearningProgress progress;
    /**
     * Called periodically to report progress (optional).
     * The default is unset.
     */
    @Override
    public final StructuralLearningProgress getProgress()
    {
        return progress;
    }

    /**
     * Null is allowed and clears progress. Sameness is tested with equals, not identity.
     */
    @Override
    public final void setProgress(StructuralLearningProgress value)
    {
        if (progress == null)
        {
            if (value == null)
            {
                return;
            }
        }
        else if (progress.equals(value))
        {
            return;
        }
        progress = value;
    }
    /**
     * Link constraints for this search.
     * The default is an empty list.
     */
    @Override
    public final LinkConstraintCollection getLinkConstraints()
    {
        return linkConstraints;
    }

    /**
     * The root node of the tree, or null.
     */
    public final Node getRoot()
    {
        return root;
    }

    /**
     * Null is allowed and means no root.
     */
    public final void setRoot(Node value)
    {
        if (root == value)
        {
            return;
        }
        root = value;
    }

    /**
     * The batch size used while reading the evidence repeatedly.
     */
    public final long getMaximumBatchSize()
    {
        return maximumBatchSize;
    }

    /**
     * Values below 1 throw before the equality check, so an invalid size never becomes current.
     */
    public final void setMaximumBatchSize(long value)
    {
        if (value < 1)
        {
            throw new IllegalArgumentException("Batch size cannot be less than 1.");
        }
        if (maximumBatchSize == value)
        {
            return;
        }
        maximumBatchSize = value;
    }
}
