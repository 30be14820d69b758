/*
 * Builds a jagged grid of DistributionTable objects from the initial statistics, with one row per
 * network node and one cell per initial distribution of that node. It then returns them by node
 * index and distribution index. Rows and cells whose initial distribution is null stay null.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Network;

final class NodeStatisticsIndex 
{
    
    /**
     * A null cell returns null, while a null row makes the second index throw
     * NullPointerException.
     */
    public final DistributionTable get(int nodeIndex,int distributionIndex)
    {
        return this.statisticsGrid[nodeIndex][distributionIndex];
    }
    
    public NodeStatisticsIndex(Network network,InitialStatistics initialStatistics)
    {
        // The row count comes from the network, so initialStatistics.distributions must have at
        // least that many rows.
        this.statisticsGrid = new DistributionTable[network.getNodes().size()][];
        
        Distribution[][] distributions = initialStatistics.distributions;
        
        for (int i=0;i<this.statisticsGrid.length;i++)
        {
            if (distributions[i]!=null)
            {
                this.statisticsGrid[i] = new DistributionTable[distributions[i].length];

                for (int j=0;j<distributions[i].length;j++)
                {
                    Distribution distribution = null;

                    // Each table is built from its own initial distribution.
                    if ((distribution = distributions[i][j])!=null)
                    {
                        this.statisticsGrid[i][j] = new DistributionTable(distribution);
                    }
                    
                }
                
            }
        }
    }
    
    private DistributionTable[][] statisticsGrid;
    
}
