package com.selreto.learning.structure;

/**
 * Information on progress.
 */
public final class SearchStructuralLearningProgressInfo implements StructuralLearningProgressInfo
{
    /**
     * Set once by the package constructor; there is no setter.
     */
    private String message;
    /**
     * The progress message.
     */
    @Override
    public final String getMessage()
    {
        return message;
    }
    /**
     * Initialize object.
     */
    /* package */ SearchStructuralLearningProgressInfo(String message) {
        this.message = message;
    }
}
