package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.data.EvidenceReaderCommand;

/**
* Creates cursors over the evidence returned by a reader command; T is the type of their results.
*/
class CursorFactory<T> {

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
    @SuppressWarnings("unchecked")
    public ResultCursor<T> createCursor() {
        // Each call executes the command again, so every cursor reads from its own reader.
        return (ResultCursor<T>) new EvidenceCursor(network, command.executeReader(), stages);
    }

    public CursorFactory(Network network, EvidenceReaderCommand command, EvidenceSlot[] stages) {
        this.command = command;
        this.network = network;
        this.stages = stages;
    }
}
