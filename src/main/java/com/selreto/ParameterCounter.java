package com.selreto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameter counter gets the number of free parameters in a network.
*/
public final class ParameterCounter 
{
    private ParameterCounter()
    {
    }

    /**
     * Gets the count of free parameters in the network.
     * @param network The network to count the number of parameters in.
     * @return The count of free parameters in the network.
     */
    public static int getParameterCount(Network network)
    {
        return getParameterCount(network, null);
    }

    /**
     * Gets the count of free parameters in the network (long version, for very large counts).
     * @param network The network to count the number of parameters in.
     * @return The count of free parameters in the network.
     */
    public static long getParameterCountLong(Network network)
    {
        return getParameterCountLong(network, null);
    }

    /**
     * Gets the count of free parameters in the network.
     * @param network The network to count the number of parameters in.
     * @param options Count options.
     * @return The count of free parameters in the network.
     */
    public static int getParameterCount(Network network, ParameterCountOptions options)
    {
        long count = getParameterCountLong(network, options);
        // Throws if the long total exceeds Integer.MAX_VALUE; use getParameterCountLong for larger
        // networks.
        return toIntChecked(count);
    }

    /**
     * Gets the count of free parameters in the network (long version, for very large counts).
     * @param network The network to count the number of parameters in.
     * @param options Count options.
     * @return The count of free parameters in the network.
     */
    public static long getParameterCountLong(Network network, ParameterCountOptions options)
    {
        if (network == null)
            throw new NullPointerException("network");
        
        long count = 0;

        boolean excludeNullDistributions = false;
        if (options != null)
        {
            excludeNullDistributions = options.getExcludeNullDistributions();
        }

        for (Node node : network.getNodes())
        {
            for (Map.Entry<NodeDistributionKey, Distribution> distributionEntry : node.getDistributions().entrySet())
            {
                Distribution distribution = distributionEntry.getValue();
                NodeDistributionKey key = distributionEntry.getKey();

                // A null distribution is still counted from its key unless the option excludes it.
                if (distribution == null && excludeNullDistributions)
                {
                    continue; // null
                }

                // Counts one node distribution key at a time, so a node with several keys
                // contributes once per key.
                count += ParameterCounter.getParameterCountLong(node, key);
            }
        }
        return count;
    }

    private static int toIntChecked(long l)
    {
        // Only the upper bound is checked.
        if (l > Integer.MAX_VALUE) 
        {
            throw new IllegalStateException("Parameter count exceeded the maximum value for a 32 bit integer. You can call the equivalent method for long integers.");
        }
        return (int) l;
    }

    /**
     * Gets the number of free parameters in the specified node and order.
     * @param node The node to count the number of parameters for.
     * @param order order
     * @return The number of free parameters in the specified node and order.
     */
    public static int getParameterCount(Node node, int order)
    {
        // The key is built from the order, with null as its second argument.
        return getParameterCount(node, new NodeDistributionKey(order, null));
    }

    /**
     * Gets the number of free parameters in the specified node and key.
     * @param node The node to count the number of parameters for.
     * @param key A node distribution key.
     * @return The number of free parameters in the specified node and key.
     */
    public static int getParameterCount(Node node, NodeDistributionKey key)
    {
        long count = getParameterCountLong(node, key);
        return toIntChecked(count);
    }

    /**
     * Gets the number of free parameters in the specified node and key (long version, for very large counts).
     * @param node The node to count the number of parameters for.
     * @param key A node distribution key.
     * @return The number of free parameters in the specified node and key.
     */
    @SuppressWarnings("unchecked")
    public static long getParameterCountLong(Node node, NodeDistributionKey key)
    {
        if (node == null)
            throw new NullPointerException("node");
        
        // collect the variable contexts the node's probability distribution would have
        final ContextLists contexts = new ContextLists();
        
        // Only the variable contexts are captured; the callbacks return null and no distribution
        // object is kept.
        node.<Object>createDistribution(key, NodeDistributionKind.PROBABILITY, 
            new Func()
            {
                @Override
                public Object invoke(Object o)
                {
                    // This callback fills only the discrete contexts, so heads and tails stay
                    // null.
                    contexts.discrete = (List<VariableContext>) o;
                    return null;
                }
            } 
            , new Func()
            {
                @Override
                public Object invoke(Object o)
                {
                    // Splits the contexts: discrete variables, continuous heads, and continuous
                    // tails.
                    List<VariableContext> list = (List<VariableContext>) o;
                    contexts.discrete = new ArrayList<VariableContext>();
                    contexts.heads = new ArrayList<VariableContext>();
                    contexts.tails = new ArrayList<VariableContext>();

                    for (VariableContext context : list)
                    {
                        if (context.getVariable().getValueType() == VariableValueType.DISCRETE)
                        {
                            contexts.discrete.add(context);
                        }
                        else if (context.isHead())
                        {
                            contexts.heads.add(context);
                        }
                        else
                        {
                            contexts.tails.add(context);
                        }
                    }
                    return null;
                }
            });

        List<VariableContext> discreteContexts = contexts.discrete;
        List<VariableContext> headContexts = contexts.heads;
        List<VariableContext> tailContexts = contexts.tails;

        // Non-null heads or tails show the second callback ran, so the node holds continuous
        // variables.
        if (headContexts != null || tailContexts != null)
        {
            // node with continuous variables
            return countContinuousParameters(node, discreteContexts, headContexts, tailContexts);
        }
        else
        {
            // discrete node
            return countFreeParameters(node, discreteContexts);
        }
    }

    private static long countContinuousParameters(Node node, List<VariableContext> discreteContexts, List<VariableContext> headContexts, List<VariableContext> tailContexts)
    {
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
        {
            throw new UnsupportedOperationException("Not supported for noisy nodes with continuous variables.");
        }

        int numberOfHeadContexts = headContexts.size();
        int numberOfTailContexts = tailContexts.size();

        // With zero intercepts and at least one continuous parent there are no intercept terms;
        // otherwise one per head.
        int distintTermIntercept = node.getDistributionOptions().getHasZeroIntercepts() && numberOfTailContexts > 0 ? 0 : numberOfHeadContexts;
        int distintTermSlope = numberOfHeadContexts * numberOfTailContexts;
        // h + (h*h - h) / 2 = h(h+1)/2 covariance entries; e.g. h = 2 gives 3.
        int distintTermCovariance = numberOfHeadContexts + (numberOfHeadContexts * numberOfHeadContexts - numberOfHeadContexts) / 2;

        long distintTerms = countFreeParameters(node, discreteContexts);
        long distintTermsComparedToBase = 1;

        for (VariableContext dc : discreteContexts)
        {
            // Product of the discrete state counts; the Gaussian terms repeat once per
            // combination.
            distintTermsComparedToBase *= dc.getVariable().getStates().size();
        }

        // Example: 2 heads, 1 tail, one 3-state discrete parent gives 0 + 2*3 + 3*3 + 2*3 = 21.
        long freeParametersContinuous = distintTerms + distintTermIntercept * distintTermsComparedToBase;
        freeParametersContinuous += distintTermCovariance * distintTermsComparedToBase;
        freeParametersContinuous += distintTermSlope * distintTermsComparedToBase;

        return freeParametersContinuous;
    }

    private static long countFreeParameters(Node node, List<VariableContext> contexts)
    {
        long numberOfDistinctTerms = 1;

        long numberOfHeadDistinctTerms = 1;

        for (VariableContext context : contexts)
        {
            // Total table size over all variables; heads are also multiplied separately below.
            numberOfDistinctTerms *= context.getVariable().getStates().size();
            if (context.getHeadTail() == HeadTail.HEAD)
            {
                numberOfHeadDistinctTerms *= context.getVariable().getStates().size();
            }
        }

        if (node.getDistributionOptions().getNoisyType() == NoisyType.NONE)
        {
            // Each parent combination has one table summing to 1; e.g. 3-state head, 2-state
            // parent: 6 - 6/3 = 4.
            return numberOfDistinctTerms - (numberOfDistinctTerms / numberOfHeadDistinctTerms);
        }
        else
        {
            // Noisy node with no parent states: a single table with one constraint, e.g. 3 states
            // gives 2.
            if (numberOfHeadDistinctTerms == numberOfDistinctTerms)
            {
                return numberOfDistinctTerms - 1;
            }
            else
            {
                long numberOfTailStates = (numberOfDistinctTerms / numberOfHeadDistinctTerms);
                // Noisy count; e.g. 3-state head, 2-state parent: (2 - 1) * (3 - 1) = 2.
                return ((numberOfTailStates - 1) * (numberOfHeadDistinctTerms - 1));
            }
        }
    }    
}
