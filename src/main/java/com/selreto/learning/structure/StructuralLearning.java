package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.data.EvidenceReaderCommand;

import java.util.List;

/**
 * Learns links between nodes from data.
 */
public interface StructuralLearning
{
    /**
     * Learns links among the given nodes from the data that the command reads, adds them to the
     * nodes' network and returns them.
     * @param readerCommand Reads the data, once per pass.
     * @param nodes The nodes to link; all belong to one network.
     * @param options The options of the algorithm (its own options type).
     */
    StructuralLearningOutput learn(EvidenceReaderCommand readerCommand, List<Node> nodes, StructuralLearningOptions options);
}
