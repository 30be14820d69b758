/*
 * Stores a Double per pair of timed variables and answers the smallest stored value across all
 * variable pairs of two node groups. set keys an entry by each family end's variable index and
 * time; min scans every pair from the two groups' variables at the given times.
 */
package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Variable;

final class MinimumDistanceTable {
    private final PairMap<Double> table;

    public MinimumDistanceTable(Network network)
    {
        this.table = new PairMap<Double>(network.getVariables().size());
    }

    public final void set(Family f, Double value)
    {
        this.table.put(f.getX().getVariable().getIndex(), f.getX().getTime(), f.getY().getVariable().getIndex(), f.getY().getTime(), value);
    }

    /**
     * Returns null when no pair has an entry; e.g. x = {a, b}, y = {c} with entries (a, c) = 3 and
     * (b, c) = 1 gives 1.
     */
    public final Double min(NodeGroup2 x, Integer xTime, NodeGroup2 y, Integer yTime)
    {
        // return min(this.table[x.Index,xTime,y.Index,yTime])
        Double result = null;
        for (Variable xx : x.getVariables())
        {
            for (Variable yy : y.getVariables())
            {
                Double d = this.table.get(xx.getIndex(), xTime, yy.getIndex(), yTime);
                if (d != null)
                {
                    if (result != null)
                    {
                        result = Math.min(result, d);
                    }
                    else
                    {
                        result = d;
                    }
                }
            }
        }
        return result;
    }
}
