package com.selreto;

import java.util.Map;

/** Represents various options supported by node distributions.
*/
public final class NodeDistributionOptions implements Cloneable {

	/**
	 * Null only after copy() until setNode reattaches the options.
	 */
	private Node node;
	private boolean hasZeroIntercepts;
	private NoisyType noisyType = NoisyType.NONE;

	/**
	 * Gets the node these options belong to.
	 */
	public final Node getNode() {
		return node;
	}

	/**
	 * Internal method setting the node for these distribution options.
	 */
	final void setNode(Node value) {
		node = value;
	}

	/**
	 * Options always start attached to a node; a null node is rejected.
	 */
	NodeDistributionOptions(Node node) {
		if (node==null) {
			throw new NullPointerException("node");
		}
		this.node = node;
	}
	
	/**
	 * Creates a copy of these options that is not attached to a node.
	 */
	public final NodeDistributionOptions copy() {
		NodeDistributionOptions clone;
		
		try {
			clone = (NodeDistributionOptions) this.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException();
		}
		// The copy is detached, and setNoisyType dereferences node, so the caller must call
		// setNode before using it.
		clone.node = null;
		
		return clone;
	}

	/**
	 * Gets how the parent variables will impact a node.
	 */
	public final NoisyType getNoisyType() {
		return noisyType;
	}

	/**
	 * Sets how the parent variables will impact a node.
	 */
	public final void setNoisyType(NoisyType value) {
		// The same-value return comes first, so repeating the current type never runs the checks
		// below.
		if (noisyType==value) {
			return;
		}
		
		// These checks also run when changing back to NONE, so a node that later gains a
		// continuous variable cannot be reset this way.
		if (node.getTemporalType()!=TemporalType.CONTEMPORAL) {
			throw new UnsupportedOperationException("Only contemporal noisy nodes are supported.");
		}
		
		// check the node has only discrete, non-utility variables
		for (Variable v : node.getVariables()) {
			if (v.getValueType()==VariableValueType.CONTINUOUS) {
				throw new UnsupportedOperationException("Noisy nodes can only contain discrete variables.");
			}
			if (v.getKind()==VariableKind.UTILITY) {
				throw new UnsupportedOperationException("Noisy nodes cannot contain utility variables.");
			}			
		}
		
		NoisyType oldType = noisyType;

		// Assigned before the reset and the network notification, so both see the new type; the
		// network also receives the old one.
		noisyType = value;

		// reset our distributions
		node.getDistributions().reset();
		
		Network n;
		if ((n = node.getNetwork())!=null) {
			n.notifyNoisyTypeChanged(node, oldType);
		}
	}

	/**
	 * Gets whether zero intercepts are assumed.
	 */
	public final boolean getHasZeroIntercepts() {
		return hasZeroIntercepts;
	}
	
	/**
	 * Sets whether zero intercepts are assumed.
	 */
	public final void setHasZeroIntercepts(boolean value) {
		if (hasZeroIntercepts == value) {
			return;
		}
		
		Node n;
		// Detached options skip validation and only store the flag.
		if ((n=this.node)!=null) {
			// validate current distributions against the new setting
			for (Map.Entry<NodeDistributionKey, Distribution> kvp : n.getDistributions().entrySet()) {
				if (kvp.getValue()==null) {
					continue;
				}
				// Each table is checked against the new value before it is stored, so if
				// validation throws, the setting is unchanged. Null entries are skipped.
				NetworkSerializer.validateDistribution(n, kvp.getValue(), NodeDistributionKind.PROBABILITY, value);
			}
		}
		
		hasZeroIntercepts = value;
	}
}
