package com.selreto.learning.structure;

/**
 * Information on the progress of structural learning.
 */
public interface StructuralLearningProgressInfo
{
    /**
     * The progress message.
     */
    String getMessage();
}
