/*
 * Read-only list of one test variable's state outputs. The constructor points each state output at
 * this collection, and the owning variable output later sets this collection's parent in its own
 * constructor.
 */
package com.selreto.analysis;

import java.util.AbstractList;
import java.util.List;

public final class AutoInsightStateOutputCollection extends AbstractList<AutoInsightStateOutput> {

    private List<AutoInsightStateOutput> stateOutputs;
    private AutoInsightVariableOutput parent;

    AutoInsightStateOutputCollection(List<AutoInsightStateOutput> stateOutputs) {
        this.stateOutputs = stateOutputs;
        for (AutoInsightStateOutput output : stateOutputs) {
            output.setParent(this);
        }
    }

    public final AutoInsightVariableOutput getParent() {
        return parent;
    }

    final void setParent(AutoInsightVariableOutput value) {
        parent = value;
    }

    /**
     * AbstractList builds iteration and the other read operations from get and size. Its inherited
     * add, set and remove throw UnsupportedOperationException, so the list cannot be modified
     * through this view.
     */
    @Override
    public final AutoInsightStateOutput get(int index) {
        return stateOutputs.get(index);
    }

    @Override
    public final int size() {
        return stateOutputs.size();
    }
}
