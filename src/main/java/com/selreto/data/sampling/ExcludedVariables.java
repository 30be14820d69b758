/*
 * Keeps an ordered list of variables in an ArrayList and mirrors the distinct items in a HashSet,
 * so that contains is a set lookup rather than a list scan. Every mutation updates both
 * collections together. Null items are rejected on add and set. Duplicates are allowed in the
 * list.
 */
package com.selreto.data.sampling;

import com.selreto.Variable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Represents a list of variables to exclude. */
public final class ExcludedVariables extends AbstractList<Variable> {

    ExcludedVariables() {
        variables = new ArrayList<Variable>();
        variableSet = new HashSet<Variable>();
    }

    private List<Variable> variables;
    private HashSet<Variable> variableSet;

    @Override
    public final void add(int index, Variable item) {
        if (item == null) {
            throw new NullPointerException("item");
        }
        variables.add(index, item);
        variableSet.add(item);
    }

    @Override
    public final Variable remove(int index) {
        Variable item = get(index);
        variables.remove(index);
        // The list may still hold another copy, so the set entry is dropped only when none
        // remains; removing index 0 of [a, b, a] keeps a in the set.
        if (!variables.contains(item)) {
            variableSet.remove(item);
        }
        return item;
    }

    @Override
    public final Variable set(int index, Variable item) {
        if (item == null) {
            throw new NullPointerException("item");
        }

        Variable value = get(index);
        variables.set(index, item);
        if (!variables.contains(value)) {
            variableSet.remove(value);
        }
        variableSet.add(item);
        return value;
    }

    @Override
    public final void clear() {
        variables.clear();
        variableSet.clear();
    }

    @Override
    public final boolean contains(Object item) {
        // Arguments that are not Variables return false without touching the set.
        if (!(item instanceof Variable)) {
            return false;
        }
        return variableSet.contains(item);
    }

    @Override
    public final Variable get(int index) {
        return variables.get(index);
    }

    @Override
    public final int size() {
        return variables.size();
    }
}
