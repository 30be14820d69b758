package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.VariableContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Finds a root distribution that covers a given set of variable contexts, using an index from each
 * head variable's time and node to the distributions containing it.
 */
final class DistributionLookup
{
    // distributions without tail variables, keyed by each of their (unrolled) head variables
    private Map<Integer, HashSet<Distribution>> distributionsByKey = new HashMap<Integer, HashSet<Distribution>>(10);

    private int timeStride;

    public DistributionLookup(int timeStride, MessagePassing messagePassing)
    {
        this.timeStride = timeStride;

        for (int i = 0; i < messagePassing.roots.size(); i++)
        {
            Distribution distribution = messagePassing.roots.get(i).distribution;

            boolean hasTail = false;

            for (VariableContext vc : distribution.getSortedVariables())
            {
                if (vc.getHeadTail() == HeadTail.TAIL)
                {
                    hasTail = true;
                    break;
                }
            }

            // Distributions with any tail variable are never registered, so keyOf only sees heads
            // during registration.
            if (hasTail)
            {
                continue;
            }
            register(distribution);
        }
    }

    /**
     * Key rule: no time or a time of 0 or less gives the node index; otherwise time * timeStride +
     * index. With timeStride 10, node 3 at time 2 gives 23. Keys stay distinct only while
     * timeStride exceeds every node index.
     */
    private int keyOf(VariableContext vc)
    {
        // Tail contexts have no key; find throws here if given one.
        if (vc.getHeadTail() != HeadTail.HEAD)
        {
            throw new IllegalStateException("Tail found in lookup");
        }

        int raw = vc.getVariable().getNode().getIndex();

        if (vc.getTime() == null || vc.getTime() <= 0)
        {
            return raw;
        }
        else
        {
            return (vc.getTime() * timeStride) + raw;
        }
    }

    /**
     * Returns a registered distribution containing every context, one without continuous
     * variables where there is one, or null if none does. Contexts without a key entry are skipped.
     */
    public final Distribution find(List<VariableContext> contexts)
    {
        for (int i = 0; i < contexts.size(); i++)
        {
            // use this context to find candidate containing distributions
            int key = keyOf(contexts.get(i));

            HashSet<Distribution> containing;
            if ((containing = distributionsByKey.get(key)) == null)
            {
                continue;
            }

            // One without continuous variables is preferred: the discrete cliques lie towards the
            // root of the strong tree, where maximizing over a discrete variable is exact.
            Distribution found = null;
            for (Distribution d : containing)
            {
                if (d.getSortedVariables().containsAll(contexts, true) && (found == null ||
                        found.getSortedVariables().size() != found.getTable().getSortedVariables().size()))
                {
                    found = d;
                }
            }
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    // should not be used externally
    private void register(Distribution distribution)
    {
        // Registers the distribution under every one of its variables, so find can start from any
        // context.
        for (int d = 0; d < distribution.getSortedVariables().size(); d++)
        {
            VariableContext vc = distribution.getSortedVariables().get(d);

            int key = keyOf(vc);

            HashSet<Distribution> variables;
            if ((variables = distributionsByKey.get(key)) == null)
            {
                variables = new HashSet<Distribution>();

                distributionsByKey.put(key, variables);
            }

            variables.add(distribution);
        }
    }

}
