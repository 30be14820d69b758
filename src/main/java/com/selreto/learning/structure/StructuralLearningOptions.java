package com.selreto.learning.structure;

import com.selreto.Cancellation;

/**
 * Options that every structural learning algorithm shares.
 */
public interface StructuralLearningOptions
{
    /**
     * Called to check for cancellation.
     */
    Cancellation getCancellation();

    /**
     * Sets the object called to check for cancellation.
     */
    void setCancellation(Cancellation value);

    /**
     * Called to report progress, or null.
     */
    StructuralLearningProgress getProgress();

    /**
     * Sets the object called to report progress; null reports none.
     */
    void setProgress(StructuralLearningProgress value);

    /**
     * Link constraints for the search.
     */
    LinkConstraintCollection getLinkConstraints();
}
