/*
 * Forwards network change notifications to a DefaultEvidence so that it can keep its stored values
 * in step with the network's variables and states. The constructor registers the monitor with the
 * network. After that, only variable collection changes and state collection changes are passed
 * on. Node, link, distribution and noisy setting changes are accepted and ignored.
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
 * Observes the <seealso cref="Network"/> for changes that might affect the <see cref="Evidence"/> model.
 */
final class EvidenceMonitor implements NetworkMonitor
{
    /**
     * The evidence store that receives the forwarded variable and state changes; it is assigned
     * once, in the constructor.
     */
    private DefaultEvidence evidence;

    /**
     * Initializes a new instance of the <seealso cref="EvidenceMonitor"/> class.
     * @param network The Bayesian network.
     */
    public EvidenceMonitor(Network network, DefaultEvidence evidence)
    {
        this.evidence = evidence;

        // Registration comes after the evidence field is assigned, so any callback that arrives
        // once the monitor is registered already finds its target set.
        network.addMonitor(this);
    }


    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete)
    {
    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete)
    {
        // The removed variable is not passed on; DefaultEvidence receives only the index, the
        // added variable, the action and the completion flag.
        evidence.onVariablesChanged(index, add, action, complete);
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete)
    {
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution)
    {
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action,
            boolean complete)
    {
        // The variable whose states changed is forwarded with the index, action and flag, but the
        // added and removed State objects are not.
        evidence.onStateCountChange(variable, index, action, complete);
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType)
    {
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder)
    {
    }

}
