/*
 * Attaches to a network and invalidates a noisy-network inference on every change event, so the
 * next query rebuilds the expanded network copy. Every notification triggers invalidation,
 * including collection events whose complete flag is false, as do distribution changes and noisy
 * type or order changes.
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

final class NoisyNetworkMonitor implements NetworkMonitor
{
    private NoisyNetworkInference owner;

    /**
     * Construct a new object to monitor the specified network
     *
     * @param network The Bayesian network to monitor
     * @param owner   The inference to invalidate when the network changes
     */
    public NoisyNetworkMonitor(Network network, NoisyNetworkInference owner)
    {
        if (network == null)
        {
            throw new NullPointerException();
        }
        if (owner == null)
        {
            throw new NullPointerException();
        }
        // The owner is set before registering, so an event delivered during registration already
        // finds it; both null checks run first, so a constructor that throws leaves nothing
        // registered.
        this.owner = owner;
        network.addMonitor(this);
    }

    @Override
    public final void nodeCollectionChange(int index, Node newValue, Node oldValue, CollectionAction actionType, boolean complete)
    {
        // This runs for partial and complete steps alike; invalidate only clears fields, so
        // repeated calls during one change just clear them again.
        owner.invalidate();
    }

    @Override
    public final void variableCollectionChange(int index, Variable newValue, Variable oldValue, CollectionAction actionType, boolean complete)
    {
        owner.invalidate();
    }

    @Override
    public final void linkCollectionChange(int index, Link newValue, Link oldValue, CollectionAction actionType, boolean complete)
    {
        owner.invalidate();
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State newValue, State oldValue, CollectionAction actionType, boolean complete)
    {
        owner.invalidate();
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution)
    {
        owner.invalidate();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType)
    {
        owner.invalidate();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyType)
    {
        owner.invalidate();
    }


}
