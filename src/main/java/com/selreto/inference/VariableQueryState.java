/*
 * Holds per-variable lookup data, pairing evidence details and an evidence type (NONE by default)
 * with cached values and a list node carrying the variable's index.
 */
package com.selreto.inference;

import com.selreto.Variable;

/**
 * Helper class for fast lookups.
 */
final class VariableQueryState {
	
	public VariableQueryState(Variable variable) {

		// Checked first, so neither field below is built from a null variable.
		if (variable == null) {
			throw new NullPointerException("variable");
		}

		this.variableInfo = new VariableEvidence(variable);
		this.indexList = new IntrusiveListNode<Integer>(variable.getIndex());
	}
	
	public Double cachedScalar;
    public double[] values;
	public VariableEvidence variableInfo;
	
	public EvidenceType evidenceType = EvidenceType.NONE;

    public IntrusiveListNode<Integer> indexList;

}
