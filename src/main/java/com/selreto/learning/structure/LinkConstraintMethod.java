package com.selreto.learning.structure;

/**
 * What a link constraint requires of the link between its nodes A and B.
 */
public enum LinkConstraintMethod
{
    /**
     * A link from A to B is required.
     */
    A_TO_B,
    /**
     * If a link between A and B is found, it goes from A to B.
     */
    A_TO_B_IF_EXISTS,
    /**
     * If the direction of a link between A and B is an arbitrary choice, it goes from A to B.
     */
    A_TO_B_IF_CHOICE,
    /**
     * A link between A and B is required, in either direction.
     */
    A_TO_B_OR_B_TO_A,
    /**
     * No link between A and B is allowed.
     */
    NOT_A_TO_B_OR_B_TO_A
}
