package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;

/** 
 * Used to report train progress.
*/
public final class ParameterLearningProgressInfo implements Cloneable
{
    /**
     * delta and logLikelihood are nullable. monitoredDistributions stays null unless it has been
     * set.
     */
    private Double delta;
    private Double logLikelihood;
    private int iterationCount;
    private Distribution[][] monitoredDistributions;

    ParameterLearningProgressInfo()
    {
    }

    /**
     * Copying is refused once monitored distributions are set, because clone would share the array
     * with this instance.
     */
    final ParameterLearningProgressInfo copy()
    {
        if (monitoredDistributions != null) {
            throw new UnsupportedOperationException();
        }
        ParameterLearningProgressInfo copy;
        try
        {
            copy = (ParameterLearningProgressInfo) this.clone();

        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }

        return copy;
    }

    /**
     * Indexed as [node index][position of the key among the node's distribution keys]. The array
     * is stored as given.
     */
    final void setMonitoredDistributions(Distribution[][] value) {
        this.monitoredDistributions = value;
    }

    /** 
     * Get the monitored distribution for the specified node.
     * Throws IllegalStateException if distributions are not being monitored.
    */
    public final Distribution getMonitoredDistribution(Node node)
    {
        return getMonitoredDistribution(node, (Integer)null);
    }

    /** 
     * Get the monitored distribution for the specified node and order.
     * Throws IllegalStateException if distributions are not being monitored.
    */
    public final Distribution getMonitoredDistribution(Node node, Integer order)
    {
        // A null order is treated as order 0.
        return getMonitoredDistribution(node, new NodeDistributionKey(order != null ? order : 0));
    }

    /**
     * Throws IllegalStateException when nothing is monitored, and IllegalArgumentException when
     * the key is not among the node's keys. A null key matches only a null entry. Example: if key
     * is the node's third key, i is 2, and the result is
     * monitoredDistributions[node.getIndex()][2].
     */
    public final Distribution getMonitoredDistribution(Node node, NodeDistributionKey key)
    {
        if (this.monitoredDistributions == null) {
            throw new IllegalStateException("Distribution is not being monitored. See " + ParameterLearningProgress.class.getName());
        }
        int i = 0;
        boolean found = false;
        for (NodeDistributionKey key2 : node.getDistributions().getKeys())
        {
            if ((key == null) ? (key2 == null) : key.equals(key2)) {
                found = true;
                break;
            }
            i++;
        }
        if (!found) {
            throw new IllegalArgumentException("invalid order");
        }
        return this.monitoredDistributions[node.getIndex()][i];
    }

    /** 
     * The net log likelihood of the data given the model during training. This value only contains
     * value if {@link ParameterLearningOptions#getMonitorLogLikelihood()} is set to true.
    */
    public final Double getLogLikelihood() {
        return logLikelihood;
    }

    final void setLogLikelihood(Double value) {
        this.logLikelihood = value;
    }

    /** 
     * A measure of iteration change.
    */
    public final Double getDelta() {
        return delta;
    }

    final void setDelta(Double value) {
        this.delta = value;
    }

    /** 
     * The current number of iterations.
    */
    public final int getIterationCount() {
        return iterationCount;
    }

    final void setIterationCount(int value) {
        this.iterationCount = value;
    }
    
}
