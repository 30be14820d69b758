package com.selreto.learning.parameters;

import com.selreto.Variable;

final class EvidenceSlot {
    public Variable h;
    public Variable[] sortedParents;
    public Variable[] sortedChildren;
    /**
     * means and scales are indexed like sortedParents and standardise parent values.
     */
    public double[] means;
    public double[] scales;

    public EvidenceSlot() {
        this.h = null;
    }
}
