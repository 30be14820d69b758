/*
 * Registers itself with a network and forwards the network's change events to a loopy belief
 * inference, marking either its structure or its evidence as dirty so it can rebuild before the
 * next query. Node, variable, link and state collection changes are acted on only once the change
 * is complete. Distribution changes mark only the evidence dirty. Noisy type and noisy order
 * changes mark the structure dirty.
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

final class LoopyBeliefMonitor implements NetworkMonitor
{
    private LoopyBeliefInference inference;

    /**
     * Construct a new object to monitor the specified network
     *
     * @param network   The Bayesian network to monitor
     * @param inference The inference to notify of network changes
     */
    public LoopyBeliefMonitor(Network network, LoopyBeliefInference inference)
    {
        if (network == null)
        {
            throw new NullPointerException("network");
        }
        if (inference == null)
        {
            throw new NullPointerException("inference");
        }
        // Both null checks run before registration, so a constructor that throws leaves no monitor
        // attached to the network.
        network.addMonitor(this);
        this.inference = inference;
    }

    @Override
    public final void nodeCollectionChange(int index, Node newValue, Node oldValue, CollectionAction actionType, boolean complete)
    {
        // Notifications for an unfinished change are ignored; only the completing one marks the
        // structure dirty, so one change produces one dirty mark.
        if (!complete)
        {
            return;
        }
        inference.markStructureDirty();
    }

    @Override
    public final void variableCollectionChange(int index, Variable newValue, Variable oldValue, CollectionAction actionType, boolean complete)
    {
        if (!complete)
        {
            return;
        }
        inference.markStructureDirty();
    }

    @Override
    public final void linkCollectionChange(int index, Link newValue, Link oldValue, CollectionAction actionType, boolean complete)
    {
        if (!complete)
        {
            return;
        }

        inference.markStructureDirty();
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State newValue, State oldValue, CollectionAction actionType, boolean complete)
    {
        if (!complete)
        {
            return;
        }

        inference.markStructureDirty();
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution)
    {
        // A distribution change keeps the structure and marks only the evidence dirty; this event
        // carries no completion flag, so it is acted on at once.
        inference.markEvidenceDirty();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType)
    {
        // Changing a node's noisy type alters how it is modelled, so it is treated as a structural
        // change, as is a noisy order change below.
        inference.markStructureDirty();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyType)
    {
        inference.markStructureDirty();
    }


}
