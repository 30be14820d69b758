package com.selreto.learning.parameters;

import com.selreto.Network;

/**
 * Context associated with mapper executions.
 */
public final class DistributedMapperContext
{

    private Network network;

    /**
     * Gets the network associated with this context.
     */
    public final Network getNetwork()
    {
        return network;
    }

    /**
     * Package-private, so only this package attaches the network; null until set.
     */
    final void setNetwork(Network value)
    {
        network = value;
    }
}
