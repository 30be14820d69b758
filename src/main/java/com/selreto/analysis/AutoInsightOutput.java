/*
 * Top of the Auto Insight result tree: the target state, its probability under the caller's
 * evidence, and one output per test variable in the order the test variables were given.
 */
package com.selreto.analysis;

import com.selreto.State;

public final class AutoInsightOutput {

    private State target;
    private double targetProbability;
    private AutoInsightVariableOutputCollection variableOutputs;

    AutoInsightOutput(State target, double targetProbability, AutoInsightVariableOutputCollection variableOutputs) {
        this.variableOutputs = variableOutputs;
        this.target = target;
        this.targetProbability = targetProbability;
        // Links the collection back to this output so callers can navigate upward; variableOutputs
        // must therefore be non-null.
        this.variableOutputs.setParent(this);
    }

    /**
     * Gets target.
     */
    public final State getTarget() {
        return target;
    }

    /**
     * Gets probability of target.
     */
    public final double getTargetProbability() {
        return targetProbability;
    }

    public final AutoInsightVariableOutputCollection getVariableOutputs() {
        return variableOutputs;
    }
}
