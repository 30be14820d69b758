/*
 * Forwards change notifications from a Network to a RelevanceTreeInference and registers itself
 * with the network in the constructor. Changes to the node, variable, link or state collections
 * mark the structure changed only once the event reports completion. Noisy type and noisy order
 * changes mark the structure changed at once, while a distribution change marks the evidence
 * changed instead.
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

final class NetworkChangeMonitor implements NetworkMonitor {
    private RelevanceTreeInference inference;

    /**
     * A null network or inference throws a NullPointerException named after the argument before
     * the monitor is registered.
     */
    public NetworkChangeMonitor(Network network, RelevanceTreeInference inference) {
        if(network == null) {
            throw new NullPointerException("network");
        } else if(inference == null) {
            throw new NullPointerException("inference");
        } else {
            network.addMonitor(this);
            this.inference = inference;
        }
    }

    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {
        if(complete) {
            inference.markStructureChanged();
        }

    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {
        if(complete) {
            inference.markStructureChanged();
        }

    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {
        if(complete) {
            inference.markStructureChanged();
        }

    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {
        if(complete) {
            inference.markStructureChanged();
        }

    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
        inference.markEvidenceChanged();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
        inference.markStructureChanged();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyType) {
        inference.markStructureChanged();
    }
}
