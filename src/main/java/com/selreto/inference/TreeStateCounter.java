/*
 * Acts as a sample listener that tracks, over every emitted node slice, the largest product of
 * state counts across all variables of the slice's child nodes, minus one. A continuous variable
 * or a variable with zero states throws. Counts are not supported either, and emitCount always
 * throws.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;

/**
 * Helper class to count states for a tree query.
 */
final class TreeStateCounter implements SampleListener {

	private TreeQueryOptions options;
	private Node[] nodes;

	/**
	 * Create a counter that computes the maximum number of states.
	 * @param network
	 * @param options
	 * @param nodes
	 * @param times
	 */
	public TreeStateCounter(Network network, TreeQueryOptions options, Distribution[] tables, Node[] nodes, Integer[] times, int rootIndex) {
		// Only the options and the node array are kept; the other arguments are not stored.
		this.options = options;
		this.nodes = nodes;
	}

	private double maxCombinations = 0;

	@Override
	public final void emitSample(NodeSets nodeSlice, boolean includesTimeFreeNodes, ItemCallback<Integer> time) {

		// Checked once per slice, so a cancelled query stops at the next emitted slice.
		InferenceHelper.checkCancellation(options);

		// Example: children with variables of 2 and 3 states give 6, recorded as 5; a slice with
		// no children gives 1, recorded as 0.
		long statesNeeded = 1;

		for(int cIdx=0;cIdx<nodeSlice.getChildIndices().size();cIdx++){
			int nodeIndex = nodeSlice.getChildIndices().get(cIdx);
			Node child = nodes[nodeIndex];

			for (Variable var : child.getVariables()) {
				if (var.getValueType() == VariableValueType.CONTINUOUS) {
					throw new UnsupportedOperationException("Not supported for continuous variables");
				} else {
					int stateCount = var.getStates().size();
					if (stateCount == 0) {
						throw new UnsupportedOperationException(String.format("Tree query cannot be run because variable [%s] has zero states.",var.getName()));
					}
					statesNeeded = statesNeeded*stateCount;
				}
			}
		}

		// Starts at 0 and only grows, so it holds the maximum over all slices emitted so far.
		maxCombinations = Math.max(maxCombinations,  statesNeeded - 1);
	}

	public final double getMaxCombinations(){
		return maxCombinations;
	}

	@Override
	public final void emitCount(int sampleCount) {
		throw new UnsupportedOperationException();
	}
}
