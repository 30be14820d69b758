/*
 * Registers itself with a network as a monitor and turns change notifications into cache
 * invalidation on one variable elimination inference. Node, variable, link and state collection
 * changes clear the whole cache, but only on the notification flagged complete. A distribution
 * change clears only the queries, and noisy type or order changes clear the whole cache at once.
 */
package com.selreto.inference;

import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Variable;

/**
 * Class to receive important network change notifications. 
 */
final class InferenceInvalidator implements NetworkMonitor {

	private VariableEliminationInference inference;

	/**
	 * Construct a listener for the given inference.
	 * @param network
	 * @param inference
	 */
	public InferenceInvalidator(Network network,
			VariableEliminationInference inference) {
		
		if (network == null) {
			throw new NullPointerException("network");
		}
		
		if (inference == null) {
			throw new NullPointerException("inference");
		}
		
		// Registration happens in the constructor, so building the object is enough to start
		// receiving notifications.
		network.addMonitor(this);
		
		this.inference = inference;
	}

	@Override
	public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {
		// Notifications with complete false are ignored, so only the final one for a change clears
		// the cache.
		if (complete) {
			inference.invalidateCache();
		}
	}

	@Override
	public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {
		if (complete) {
			inference.invalidateCache();
		}
	}

	@Override
	public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {
		if (complete) {
			inference.invalidateCache();
		}
	}

	@Override
	public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {
		if (complete) {
			inference.invalidateCache();
		}
	}

	/**
	 * Structure is unchanged, so the structural cache is kept and only query results are
	 * invalidated.
	 */
	@Override
	public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
		// just clear queries
		inference.invalidateQueries();
	}

	@Override
	public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
		// clear all
		inference.invalidateCache();
	}

	@Override
	public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyType) {
		// clear all
		inference.invalidateCache();
	}

}
