/*
 * Invalidates a DecisionInference whenever its network changes. The constructor registers the
 * monitor with the network, and every structural, state, distribution or noisy-setting callback
 * just calls reset on the listener, ignoring the index, items, action and firing flag it receives.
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

final class NetworkChangeMonitor2 implements NetworkMonitor {

    private DecisionInference listener;

    public NetworkChangeMonitor2(Network network, DecisionInference listener){

        // Both arguments are checked before registration, so a failed construction leaves the
        // network without this monitor.
        if(network==null) throw new NullPointerException();
        if(listener==null) throw new NullPointerException();

        this.listener = listener;

        // Registration happens inside the constructor, so callbacks can arrive as soon as this
        // line runs.
        network.addMonitor(this);

    }

    /**
     * Any node collection change triggers a full reset, whatever the action.
     */
    @Override
    public final void nodeCollectionChange(int index, Node added, Node removed, CollectionAction action, boolean firing){
        this.listener.reset();
    }
    @Override
    public final void variableCollectionChange(int index, Variable added, Variable removed, CollectionAction action, boolean firing){
        this.listener.reset();
    }
    @Override
    public final void linkCollectionChange(int index, Link added, Link removed, CollectionAction action, boolean firing){
        this.listener.reset();
    }
    @Override
    public final void statesCollectionChange(Variable variable, int index, State added, State removed, CollectionAction action, boolean firing){
        this.listener.reset();
    }
    @Override
    public final void distributionChanged(Node node, NodeDistributionKey distributionKey, NodeDistributionKind distributionKind, Distribution distribution, Distribution oldDistribution){
        this.listener.reset();
    }
    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType){
        this.listener.reset();
    }
    @Override
    public final void noisyOrderChanged(Link linkChanged, NoisyOrder newOrder, NoisyOrder oldOrder){
        this.listener.reset();
    }

}
