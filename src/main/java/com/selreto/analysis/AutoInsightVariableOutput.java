/*
 * Result for one test variable: the variable, a divergence value taken from its conditional query,
 * and its per-state outputs. The constructor links the state collection back to this object. The
 * parent collection is set later, when an AutoInsightVariableOutputCollection is built around this
 * output.
 */
package com.selreto.analysis;

import com.selreto.Variable;

public final class AutoInsightVariableOutput {

    private Variable variable;
    /**
     * Holds the conditional query's reported distance, which is requested as KL divergence only
     * when the options enable it.
     */
    private Double klDivergence;
    private AutoInsightStateOutputCollection stateOutputs;
    private AutoInsightVariableOutputCollection parent;

    AutoInsightVariableOutput(Variable variable, Double klDivergence, AutoInsightStateOutputCollection stateOutputs) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }
        this.variable = variable;
        this.klDivergence = klDivergence;
        this.stateOutputs = stateOutputs;

        // A null state collection is accepted here; only a non-null one gets its parent link.
        if (this.stateOutputs != null) {
            this.stateOutputs.setParent(this);
        }
    }

    public final AutoInsightVariableOutputCollection getParent() {
        return parent;
    }

    /**
     * Set by the collection that holds this output.
     */
    final void setParent(AutoInsightVariableOutputCollection value) {
        parent = value;
    }

    public final AutoInsightStateOutputCollection getStateOutputs() {
        return stateOutputs;
    }

    public final Double getKLDivergence() {
        // Kullback Leibler Divergence
        return klDivergence;
    }

    public final Variable getVariable() {
        return variable;
    }
}
