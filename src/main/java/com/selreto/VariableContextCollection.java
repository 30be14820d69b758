package com.selreto;

import java.util.AbstractList;
import java.util.Collection;

/**
 * An ordered, read-only list of variable contexts. Lookups that match time match on the variable
 * and the time, and ignore head and tail.
 */
public final class VariableContextCollection extends AbstractList<VariableContext> {

    private final VariableContext[] items;

    /**
     * @param contexts the contexts, in order
     * @param copy whether to copy the array; false keeps the array itself, which the caller must
     *        not change afterwards
     */
    public VariableContextCollection(VariableContext[] contexts, boolean copy) {
        this.items = copy ? contexts.clone() : contexts;
    }

    @Override
    public VariableContext get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }

    /** The position of the variable at the time, or -1. */
    public int indexOf(Variable variable, Integer time) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].matches(variable, time)) {
                return i;
            }
        }
        return -1;
    }

    /** The first position of the variable, at any time, or -1. */
    public int indexOf(Variable variable) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].getVariable() == variable) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the context's variable, at its time when matchTime is set, or -1. */
    public int indexOf(VariableContext context, boolean matchTime) {
        return matchTime ? indexOf(context.getVariable(), context.getTime()) : indexOf(context.getVariable());
    }

    public boolean contains(Variable variable, Integer time) {
        return indexOf(variable, time) >= 0;
    }

    public boolean contains(VariableContext context, boolean matchTime) {
        return indexOf(context, matchTime) >= 0;
    }

    public boolean containsAll(Collection<VariableContext> contexts, boolean matchTime) {
        for (VariableContext context : contexts) {
            if (!contains(context, matchTime)) {
                return false;
            }
        }
        return true;
    }
}
