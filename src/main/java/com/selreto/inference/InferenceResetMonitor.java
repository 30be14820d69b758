/*
 * Registers itself on a Network and forwards each change notification to a
 * LikelihoodSamplingInference as either a structure change or a data change. Changes to the node,
 * variable, link and state collections count only when their notify flag is set. Noisy type and
 * noisy order changes always mark structure changed, and distribution changes always mark data
 * changed.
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

final class InferenceResetMonitor implements NetworkMonitor {

	private LikelihoodSamplingInference inference;

	/**
	 * Both arguments must be non-null; the monitor is added to the network before the inference
	 * field is set, and nothing here removes it.
	 */
	public InferenceResetMonitor(Network network, LikelihoodSamplingInference inference) {
		if (network == null) {
			throw new NullPointerException("network");
		}

		if (inference == null) {
			throw new NullPointerException("inference");
		}

		network.addMonitor(this);
		this.inference = inference;
	}


	@Override
	public final void nodeCollectionChange(int item, Node addItem, Node removeItem, CollectionAction action, boolean notify) {
		if (notify) {
			inference.markStructureChanged();
		}
	}

	@Override
	public final void variableCollectionChange(int item, Variable addItem, Variable removeItem, CollectionAction action, boolean notify) {
		if (notify) {
			inference.markStructureChanged();
		}
	}

	@Override
	public final void linkCollectionChange(int item, Link addItem, Link removeItem, CollectionAction action, boolean notify) {
		if (notify) {
			inference.markStructureChanged();
		}
	}

	@Override
	public final void statesCollectionChange(Variable variable, int item, State addItem, State removeItem, CollectionAction action, boolean notify) {
		if (notify) {
			inference.markStructureChanged();
		}
	}

	@Override
	public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind distributionKind, Distribution newDistribution, Distribution oldDistribution) {
		// Replacing a distribution marks only data changed, whatever its key or kind.
		inference.markDataChanged();
	}

	@Override
	public final void noisyNodeTypeChanged(Node node, NoisyType noisyNodeType, NoisyType oldNoisyNodeType) {
		inference.markStructureChanged();
	}

	@Override
	public final void noisyOrderChanged(Link link, NoisyOrder newValue, NoisyOrder oldValue) {
		inference.markStructureChanged();
	}
}
