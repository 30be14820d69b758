package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs queries on a copy of the network with noisy nodes expanded. If no node is noisy, query
 * returns false and leaves the query to the caller.
 */
final class NoisyNetworkInference
{
    private Network source;

    private Network networkCopy;
    private Map<Node, Node> nodeMap;
    private Map<Variable, Variable> variableMap;

    private InferenceFactory factory;
    private Inference inference;

    /**
     * Construct a new object to perform inference.
     *
     * @param network The Bayesian network over which inference is to be performed.
     * @param factory The factory used to create the inference engine for the internal network copy.
     */
    public NoisyNetworkInference(Network network, InferenceFactory factory)
    {
        if (network == null)
        {
            throw new NullPointerException();
        }
        this.factory = factory;
        this.source = network;

        // The monitor registers itself with the network and is not kept here; every network change
        // calls invalidate.
        new NoisyNetworkMonitor(network, this);

        ensureBuilt();
    }

    private void ensureBuilt()
    {
        // A null copy means not built; after invalidate the next call rebuilds and rechecks for
        // noisy nodes.
        if (networkCopy == null)
        {
            List<Node> noisyNodes = new ArrayList<Node>();
            for (int i = 0; i < source.getNodes().size(); i++)
            {
                Node node = source.getNodes().get(i);
                if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                {
                    noisyNodes.add(node);
                }
            }
            // In this case nodeMap, variableMap and inference stay null, and query returns before
            // using them.
            if (noisyNodes.size() == 0)
            {
                // no noisy nodes, so the original network is used directly
                networkCopy = source;
                return;
            }

            // create copy of network
            networkCopy = source.copy();
            networkCopy.setIsInternal(true);

            nodeMap = new HashMap<Node, Node>();
            variableMap = new HashMap<Variable, Variable>();

            // map source nodes to their copies
            for (int i = 0; i < source.getNodes().size(); i++)
            {
                Node sourceNode = source.getNodes().get(i);
                // Nodes are paired by position, so the copy must list nodes in the source's order.
                Node copyNode = networkCopy.getNodes().get(i);

                nodeMap.put(sourceNode, copyNode);
            }

            // map variables in both directions
            for (int i = 0; i < source.getVariables().size(); i++)
            {
                Variable sourceVariable = source.getVariables().get(i);
                // Variables are paired by position in the same way.
                Variable copyVariable = networkCopy.getVariables().get(i);

                variableMap.put(sourceVariable, copyVariable);
                // Both directions share one map, so it can translate either way.
                variableMap.put(copyVariable, sourceVariable);
            }

            for (Node sourceNode : noisyNodes)
            {
                Node copyNode = nodeMap.get(sourceNode);
                // Only the copy is expanded; the source nodes are not passed here.
                InferenceHelper.expandNoisyNode(copyNode);
            }

            inference = factory.createInferenceEngine(networkCopy);
        }
    }


    public final boolean query(QueryDistributionCollection queryDistributions, Evidence evidence, Evidence baseEvidence, QueryOptions options, QueryOutput output) throws InconsistentEvidenceException
    {
        ensureBuilt();

        // false means no noisy nodes; evidence and query distributions are left untouched.
        if (networkCopy == source)
        {
            return false;
        }

        // Evidence, base evidence and query distributions are copied into the internal engine on
        // every call, and results are copied back after the query.
        InferenceHelper.copyEvidence(evidence, inference.getEvidence(), variableMap);
        inference.setBaseEvidence(baseEvidence == null ? null : new DefaultEvidence(networkCopy));
        if (baseEvidence != null) {
            InferenceHelper.copyEvidence(baseEvidence, inference.getBaseEvidence(), variableMap);
        }

        InferenceHelper.copyQueryDistributions(queryDistributions, inference.getQueryDistributions(), variableMap);

        inference.query(options, output);

        InferenceHelper.copyQueryResults(queryDistributions, inference.getQueryDistributions(), variableMap);

        return true;
    }

    public final void invalidate()
    {
        // Everything built from the source is dropped together, so the next ensureBuilt starts
        // from the current network.
        networkCopy = null;
        nodeMap = null;
        variableMap = null;
        inference = null;
    }
}
