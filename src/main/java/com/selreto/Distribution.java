package com.selreto;

/**
 * A distribution over variable contexts: a probability {@link Table} or a conditional linear
 * Gaussian ({@link CLGaussian}). Equality is identity, so distributions can key hash maps.
 */
public abstract class Distribution {

    private Node owner;
    private boolean locked;

    Distribution() {
    }

    /** The discrete part; a table is its own. */
    public abstract Table getTable();

    /** All the contexts, in the distribution's sorted order. */
    public abstract VariableContextCollection getSortedVariables();

    /** A deep copy that is not locked and belongs to no node. */
    public abstract Distribution copy();

    /** A copy with every context time shifted by time. */
    public Distribution copy(Integer time) {
        Distribution copy = copy();
        copy.timeShift(time);
        return copy;
    }

    /** Adds time to the time of every context that has one. */
    public abstract void timeShift(Integer time);

    /**
     * Overwrites this distribution with source summed (SUM) or maximized (MAX) over the variables
     * this one lacks; the variables of this distribution must all be in source.
     */
    public abstract void marginalize(Distribution source, PropagationMethod method);

    /** Fills this distribution by summing out of source the variables it lacks. */
    public final void marginalize(Distribution source) {
        marginalize(source, PropagationMethod.SUM);
    }

    /** A new distribution, the product of this one and other; either operand is left as it is. */
    public abstract Distribution multiply(Distribution other);

    /** A new distribution, this one divided by other, whose variables must all be in this one. */
    public abstract Distribution divide(Distribution other);

    /**
     * A new distribution over the variables whose value is null, at the values given by sorted
     * index for the others (a state index for a discrete variable); it is not renormalized.
     */
    public abstract Distribution instantiate(Double[] values);

    /** The node that holds this distribution, or null. */
    public final Node getOwner() {
        return owner;
    }

    final void setOwner(Node value) {
        owner = value;
    }

    /** Whether the distribution is locked against changes. */
    public final boolean isReadOnly() {
        return locked;
    }

    public final void setLocked(boolean value) {
        locked = value;
    }

    final void checkWritable() {
        if (locked) {
            throw new IllegalStateException("The distribution is read only.");
        }
    }

    /** Shifts each context time; null shifts nothing. */
    static VariableContextCollection timeShift(VariableContextCollection contexts, Integer time) {
        if (time == null || time == 0) {
            return contexts;
        }
        VariableContext[] shifted = new VariableContext[contexts.size()];
        for (int i = 0; i < shifted.length; i++) {
            VariableContext c = contexts.get(i);
            shifted[i] = c.getTime() == null ? c : new VariableContext(c.getVariable(), c.getTime() + time, c.getHeadTail());
        }
        return new VariableContextCollection(shifted, false);
    }

    @Override
    public String toString() {
        return NetworkSerializer.describeVariables(this, true);
    }
}
