package com.selreto.learning.structure;

/**
 * Receives progress reports from structural learning.
 */
public interface StructuralLearningProgress
{
    /**
     * Called with each progress report.
     */
    void update(StructuralLearningProgressInfo info);
}
