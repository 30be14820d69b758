package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.data.EvidenceReaderCommand;

/**
* Creates cursors over the evidence returned by a reader command.
*/
class CursorFactory {

    private EvidenceReaderCommand command;
    private Network network;
    /**
     * Stages are stored as given and passed unchanged to every cursor.
     */
    private EvidenceSlot[] stages;

    /**
     * Create a new result cursor.
     *
     * @return a new result cursor.
     */
    public ResultCursor<StateDistribution[][]> createCursor() {
        // Each call executes the command again, so every cursor reads from its own reader.
        return new EvidenceCursor(network, command.executeReader(), stages);
    }

    public CursorFactory(Network network, EvidenceReaderCommand command, EvidenceSlot[] stages) {
        this.command = command;
        this.network = network;
        this.stages = stages;
    }
}
