package com.selreto.learning.structure;

/**
 * What happens when a link constraint cannot be satisfied.
 */
public enum LinkConstraintFailureMode
{
    /**
     * The constraint is skipped.
     */
    IGNORE,
    /**
     * An exception is thrown.
     */
    THROW_EXCEPTION
}
