package com.selreto.analysis;

import com.selreto.Network;

/** A learned network, as the model of one fold. */
public final class DefaultCrossValidationNetwork implements CrossValidationNetwork {

    private final Network network;

    public DefaultCrossValidationNetwork(Network network) {
        this.network = network;
    }

    @Override
    public Network getNetwork() {
        return network;
    }
}
