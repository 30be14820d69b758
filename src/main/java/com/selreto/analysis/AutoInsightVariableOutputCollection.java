/*
 * Read-only list of the per-variable outputs, kept in test-variable order. The constructor points
 * each variable output at this collection. The top-level AutoInsightOutput then sets this
 * collection's parent in its own constructor.
 */
package com.selreto.analysis;

import java.util.AbstractList;
import java.util.List;

public final class AutoInsightVariableOutputCollection extends AbstractList<AutoInsightVariableOutput> {

    /**
     * Despite its name, this field holds variable outputs, not state outputs.
     */
    private List<AutoInsightVariableOutput> stateOutputs;
    private AutoInsightOutput parent;

    AutoInsightVariableOutputCollection(List<AutoInsightVariableOutput> stateOutputs) {
        this.stateOutputs = stateOutputs;
        for (AutoInsightVariableOutput output : stateOutputs) {
            output.setParent(this);
        }
    }

    public final AutoInsightOutput getParent() {
        return parent;
    }

    final void setParent(AutoInsightOutput value) {
        parent = value;
    }

    @Override
    public final AutoInsightVariableOutput get(int index) {
        return stateOutputs.get(index);
    }

    @Override
    public final int size() {
        return stateOutputs.size();
    }
}
