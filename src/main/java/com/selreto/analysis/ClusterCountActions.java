package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReaderCommand;

/**
 * Callbacks for ClusterCount. createEvidenceReaderCommand is called for both training and test
 * partitions. learn receives a fresh network copy for each fold.
 */
public interface ClusterCountActions {
    /**
     * Creates the EvidenceReaderCommand used to get data rows for learning.
     *
     * Data returned from the EvidenceReader should be nominal.
     *
     * @param network The network for learning the data.
     * @param dataPartitioning A DataPartitioning instance specifying the evidence rows to use.
     */
    EvidenceReaderCommand createEvidenceReaderCommand(Network network, DataPartitioning dataPartitioning);

    /**
     * Learns the model parameters.
     *
     * @param network The network to set parameters for.
     * @param command The command to use to get data rows for learning. E.g. command.executeReader().
     */
    void learn(Network network, EvidenceReaderCommand command);
}
