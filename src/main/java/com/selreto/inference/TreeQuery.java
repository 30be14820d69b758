/*
 * Measures how complex a query over the given network would be, and returns that measure rather
 * than any probabilities. The enabled query distributions name a footprint of node/time pairs.
 * Propagating over that footprint collects the factors it depends on. Those factors are turned
 * into index maps, state counts and task states, and an elimination search runs over them. A
 * TreeStateCounter watches the search, and its largest combination count becomes the tree width in
 * the returned TreeQueryOutput. The tree width is null when the options switch it off.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.Variable;

import java.util.HashSet;
import java.util.Map;

/// <summary>Configures and executes a tree query for the specified network and evidence.</summary>
public final class TreeQuery
{
    /**
     * Only the static query method is used, so instances are never created.
     */
    private TreeQuery()
    {
    }

    /// <summary>Executes a tree query using the specified network and options and returns the result in a new <c>TreeQueryOutput</c> object.</summary>
    /// <param name="network">The network to query.</param>
    /// <param name="queryDistributions">The distributions to include in the query.</param>
    /// <param name="evidence">The evidence to use for the query.</param>
    /// <param name="queryOptions">Tree query options.</param>
    /// <returns>A new <c>TreeQueryOutput</c> object containing results of the query.</returns>
    public static TreeQueryOutput query(Network network, QueryDistributionCollection queryDistributions, Evidence evidence, TreeQueryOptions queryOptions)
    {
        // All four arguments are checked before any work, so a null fails fast with the argument's
        // name as the message.
        if (network == null)
        {
            throw new NullPointerException("network");
        }

        if (queryDistributions == null)
        {
            throw new NullPointerException("queryDistributions");
        }

        if (evidence == null)
        {
            throw new NullPointerException("evidence");
        }

        if (queryOptions == null)
        {
            throw new NullPointerException("queryOptions");
        }

        // Every node in the network is checked, not only those the query touches, so one noisy
        // node anywhere rejects the whole query.
        for (Node node : network.getNodes())
        {
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new UnsupportedOperationException("Tree query not currently supported for noisy nodes.");
            }
        }

        // evidence2 stays the caller's evidence unless implied evidence is enabled, in which case
        // it becomes the propagated result.
        Evidence evidence2 = evidence;

        if (evidence != null && queryOptions.getIsImpliedEvidenceEnabled())
        {
            Evidence inferredEvidence = new DefaultEvidence(network);
            // The array is sized to evidence.size() so getVariables can fill it, and its length is
            // passed as the variable count.
            Variable[] evidenceVariables = new Variable[evidence.size()];
            evidence.getVariables(evidenceVariables);
            ValueHolder<Boolean> inconsistent = new ValueHolder<Boolean>();
            // propagateEvidence writes derived evidence into the fresh inferredEvidence and sets
            // inconsistent when the evidence contradicts itself.
            evidence2 = InferenceHelper.propagateEvidence(network, evidence, inferredEvidence, inconsistent, evidenceVariables, evidenceVariables.length);
            if (inconsistent.value)
            {
                // Inconsistent evidence is not reported by a tree query.
            }
        }

        // The accumulator works on evidence2 and has no factor cache (null), with capacity for one
        // slot per network node.
        FactorAccumulator accumulator = new FactorAccumulator(evidence2, null, network.getNodes().size());
        final TemporalPropagator propagator = new TemporalPropagator(network.getNodes().size());
        final NodeList nodeList = new NodeList(0);
        final IntegerList timeList = new IntegerList(0);
        // Keys come from InferenceHelper.nodeIndex over node and time. A node at one time that appears
        // in several query distributions is therefore added to the footprint once.
        final HashSet<Integer> processedNodeTimes = new HashSet<Integer>();
        // The time bound starts from the later of the evidence's max time and the terminal time.
        // The footprint loop below then folds in each newly added time.
        Integer overallMaxTime = InferenceHelper.maxTime(evidence.getMaxTime(), queryOptions.getTerminalTime());
        // A holder is used because the anonymous callback cannot assign a captured local variable.
        final IntegerHolder footprintMaxTime = new IntegerHolder();
        footprintMaxTime.value = overallMaxTime;
        for (QueryDistribution queryDistribution : queryDistributions)
        {
            // Disabled distributions add nothing to the footprint.
            if (!queryDistribution.getIsEnabled())
            {
                continue;
            }

            Distribution distribution = queryDistribution.getDistribution();
            InferenceHelper.forEachChangedNodeTime(distribution.getSortedVariables(), new PairConsumer<Node, Integer>()
            {
                @Override
                public void accept(Node node, Integer time)
                {
                    // Because the key includes the node count, the same node at different times
                    // gives different keys.
                    int key = InferenceHelper.nodeIndex(node, time, network.getNodes().size());
                    if (!processedNodeTimes.contains(key))
                    {
                        processedNodeTimes.add(key);
                        footprintMaxTime.value = InferenceHelper.maxTime(footprintMaxTime.value, time);
                        nodeList.add(node);
                        timeList.add(time);
                    }
                }

            });

        }

        // Propagation runs up to the footprint's latest time, which is never earlier than
        // overallMaxTime.
        Integer maxTime = footprintMaxTime.value;
        // Each node/time reached is passed to multiplyNode together with its success flag.
        // Propagation itself receives the caller's original evidence, while the accumulator holds
        // evidence2.
        propagator.propagate(nodeList.nodes, timeList.values, nodeList.count, maxTime, queryOptions, evidence, null, false, new TriConsumer<Node, Integer, Boolean>()
        {
            @Override
            public void accept(Node n, Integer t, Boolean success)
            {
                accumulator.multiplyNode(n, t, success);
            }

        }, false);

        // The collected factors are copied into an array of exactly the accumulated size.
        int factorCount = accumulator.getFactorCount();
        Distribution[] collectedFactors = new Distribution[factorCount];
        accumulator.copyFactors(collectedFactors);
        // The holder receives four outputs: the adjacency rows, the cell lookup map, and the
        // decision nodes with their matching times.
        QuadHolder<int[][], Map, NodeList, IntegerList> builtArrays = new QuadHolder<int[][], Map, NodeList, IntegerList>();
        InferenceHelper.buildIndexMaps(network, collectedFactors, factorCount, builtArrays);
        int[][] adjacency = builtArrays.first;
        Map cellLookup = builtArrays.second;
        NodeList decisionNodes = builtArrays.third;
        IntegerList decisionTimes = builtArrays.fourth;
        // There is one state count per decision node, in the same order as decisionNodes.
        int[] stateCounts = InferenceHelper.computeStateCounts(decisionNodes.count, decisionNodes.nodes);
        // treeQuery becomes true as soon as any collected factor is a CLGaussian, and the scan
        // stops at the first one.
        boolean treeQuery = false;
        for (int i = 0; i < factorCount; i++)
        {
            if (collectedFactors[i] instanceof CLGaussian)
            {
                treeQuery = true;
                break;
            }
        }

        PairHolder<ProcessState[], int[]> initState = new PairHolder<ProcessState[], int[]>();
        // computeTaskStates fills initState with the per-task states and the order map, using the
        // implied evidence and the Gaussian flag.
        InferenceHelper.computeTaskStates(decisionNodes.count, collectedFactors, treeQuery, network.getNodes().size(), cellLookup, evidence2, initState);
        ProcessState[] taskStates = initState.first;
        int[] orderMap = initState.second;
        // The counter gets the same factors and decision node/time arrays that the search indexes.
        // It records combination counts while runSearch runs.
        TreeStateCounter counter = new TreeStateCounter(network, queryOptions, collectedFactors, decisionNodes.nodes, decisionTimes.values, decisionNodes.count);
        InferenceHelper.runSearch(adjacency, decisionNodes.count, taskStates, orderMap, stateCounts, counter);
        // The search always runs; the option only decides whether its result is reported or
        // replaced by null.
        Double treeWidth = queryOptions.getTreeWidth() ? Double.valueOf(counter.getMaxCombinations()) : null;
        return new TreeQueryOutput(treeWidth);
    }

}
