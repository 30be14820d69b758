package com.selreto;

/**
 * A variable as it takes part in a distribution: at a time (null when it has none), as a head or
 * a tail. In a node's distribution the time is an offset, 0 for the node and minus the link order
 * for a parent; in a query it is the absolute time slice.
 */
public final class VariableContext {

    private final Variable variable;
    private final Integer time;
    private final HeadTail headTail;

    public VariableContext(Variable variable, Integer time, HeadTail headTail) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }
        if (headTail == null) {
            throw new NullPointerException("headTail");
        }
        this.variable = variable;
        this.time = time;
        this.headTail = headTail;
    }

    public VariableContext(Variable variable, Integer time) {
        this(variable, time, HeadTail.HEAD);
    }

    public VariableContext(Variable variable, HeadTail headTail) {
        this(variable, null, headTail);
    }

    public VariableContext(Variable variable) {
        this(variable, null, HeadTail.HEAD);
    }

    public Variable getVariable() {
        return variable;
    }

    public Integer getTime() {
        return time;
    }

    public HeadTail getHeadTail() {
        return headTail;
    }

    public boolean isHead() {
        return headTail == HeadTail.HEAD;
    }

    public boolean isTail() {
        return headTail == HeadTail.TAIL;
    }

    /** Whether both name the same variable at the same time, whatever their head or tail. */
    final boolean matches(Variable variable, Integer time) {
        return this.variable == variable && (this.time == null ? time == null : this.time.equals(time));
    }
}
