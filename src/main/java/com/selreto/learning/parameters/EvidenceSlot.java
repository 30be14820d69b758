package com.selreto.learning.parameters;

import com.selreto.Variable;

final class EvidenceSlot {
    public Variable variable;
    public Variable[] parents;
    public Variable[] children;
    /**
     * means and scales are indexed like parents and standardise parent values.
     */
    public double[] means;
    public double[] scales;

    public EvidenceSlot() {
        this.variable = null;
    }
}
