package com.selreto.learning.structure;

import com.selreto.Node;

/**
 * A rule about the link between two nodes A and B, applied during structural learning.
 */
public final class LinkConstraint
{
    private final Node a;
    private final Node b;
    private final LinkConstraintMethod method;
    private final LinkConstraintFailureMode failureMode;
    private final Integer temporalOrder;

    /**
     * A constraint without a temporal order.
     */
    public LinkConstraint(Node a, Node b, LinkConstraintMethod method, LinkConstraintFailureMode failureMode)
    {
        this(a, b, method, failureMode, null);
    }

    /**
     * A constraint on the link of the given temporal order (null for none).
     */
    public LinkConstraint(Node a, Node b, LinkConstraintMethod method, LinkConstraintFailureMode failureMode, Integer temporalOrder)
    {
        if (a == null)
        {
            throw new NullPointerException("a");
        }
        if (b == null)
        {
            throw new NullPointerException("b");
        }
        if (method == null)
        {
            throw new NullPointerException("method");
        }
        if (failureMode == null)
        {
            throw new NullPointerException("failureMode");
        }
        this.a = a;
        this.b = b;
        this.method = method;
        this.failureMode = failureMode;
        this.temporalOrder = temporalOrder;
    }

    /**
     * The first node, the parent for the directed methods.
     */
    public final Node getA()
    {
        return a;
    }

    /**
     * The second node, the child for the directed methods.
     */
    public final Node getB()
    {
        return b;
    }

    /**
     * What the constraint requires.
     */
    public final LinkConstraintMethod getMethod()
    {
        return method;
    }

    /**
     * What happens when the constraint cannot be satisfied.
     */
    public final LinkConstraintFailureMode getFailureMode()
    {
        return failureMode;
    }

    /**
     * The temporal order of the constrained link, or null.
     */
    public final Integer getTemporalOrder()
    {
        return temporalOrder;
    }
}
