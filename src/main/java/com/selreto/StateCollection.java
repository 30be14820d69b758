/*
 * Keeps a variable's ordered states in step with their back references, indices, the variable's
 * name registry and its cache. Each change to the list detaches or inserts states, renumbers them,
 * clears the variable cache and tells the owning node, if there is one. The constructor adds its
 * initial states through insert before fixed is set, so a fixed collection is still filled once.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The states of a variable. A fixed collection, such as the single state of a continuous
 * variable, cannot be changed after it is made.
 */
public final class StateCollection extends AbstractList<State> {

    private final Variable variable;
    private final List<State> states = new ArrayList<State>();
    private final boolean fixed;

    StateCollection(Variable variable, boolean fixed, State... states) {
        this.variable = variable;
        for (State state : states) {
            // Inserting at the current size keeps the given order, and insert skips the null,
            // ownership and value checks that add makes.
            insert(this.states.size(), state);
        }
        this.fixed = fixed;
    }

    /** The variable these states belong to. */
    public Variable getVariable() {
        return variable;
    }

    @Override
    public State get(int index) {
        return states.get(index);
    }

    @Override
    public int size() {
        return states.size();
    }

    @Override
    public void add(int index, State state) {
        checkModifiable();
        if (state == null) {
            throw new NullPointerException("state");
        }
        if (state.getStates() != null) {
            throw new IllegalArgumentException("State already belongs to a variable.");
        }
        State.validateValue(state.getValue(), variable.getStateValueType());
        insert(index, state);
    }

    private void insert(int index, State state) {
        variable.addState(state);
        states.add(index, state);
        state.setStates(this);
        state.setVariable(variable);
        // Only indices from the insertion point on change: inserting at 1 into [a, b, c] moves b
        // and c to 2 and 3.
        renumber(index);
        variable.clearCache();
        notifyNode(index, state, null, CollectionAction.INSERT, true);
    }

    @Override
    public State remove(int index) {
        checkModifiable();
        State state = states.remove(index);
        detach(state);
        // Removing index 1 of [a, b, c] leaves a at 0 and moves c from 2 to 1.
        renumber(index);
        variable.clearCache();
        notifyNode(index, null, state, CollectionAction.REMOVE, true);
        return state;
    }

    @Override
    public void clear() {
        checkModifiable();
        // Each state is detached before the list is emptied, so every removed state ends with
        // index -1 and no owner.
        for (State state : states) {
            detach(state);
        }
        states.clear();
        variable.clearCache();
        notifyNode(-1, null, null, CollectionAction.CLEAR, true);
    }

    private void detach(State state) {
        // Releasing the name from the variable lets a later state take it again.
        variable.removeStateName(state.getName());
        state.setStates(null);
        state.setVariable(null);
        state.setIndex(-1);
    }

    private void renumber(int from) {
        for (int i = from; i < states.size(); i++) {
            states.get(i).setIndex(i);
        }
    }

    private void checkModifiable() {
        if (fixed) {
            throw new UnsupportedOperationException("The states of this variable cannot be changed.");
        }
    }

    /** Throws when a state of this variable already has the name. */
    final void validateName(String name) {
        variable.addStateName(name);
    }

    final void rename(State state, String oldName, String newName) {
        variable.renameState(state, oldName, newName);
    }

    /** Called when a state's name, description or value changes; the number of states stays. */
    final void notifyChanged() {
        variable.clearCache();
        // Passing false for resize tells the node that the number of states is unchanged.
        notifyNode(-1, null, null, CollectionAction.REPLACE, false);
    }

    private void notifyNode(int index, State state, State old, CollectionAction action, boolean resize) {
        Node node = variable.getNode();
        if (node != null) {
            node.notifyCollectionChanged(this, index, state, old, action, resize);
        }
    }
}
