package com.selreto.data;

import com.selreto.Network;

/** Makes commands that read cases into evidence over the variables of a given network. */
public interface EvidenceReaderCommandFactory {

    EvidenceReaderCommand create(Network network);

    /** A command that reads, or leaves out, one of partitionCount partitions of the data. */
    EvidenceReaderCommand createPartitioned(Network network, DataPartitioning partitioning, int partitionCount);
}
