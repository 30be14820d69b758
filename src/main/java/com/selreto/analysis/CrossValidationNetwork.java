package com.selreto.analysis;

import com.selreto.Network;

/** The model learned in one fold of cross validation. */
public interface CrossValidationNetwork {

    Network getNetwork();
}
