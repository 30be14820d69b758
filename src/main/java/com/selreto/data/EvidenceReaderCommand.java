package com.selreto.data;

/** A source of cases that can be read any number of times. */
public interface EvidenceReaderCommand {

    /** Opens a new reader positioned before the first case. */
    EvidenceReader executeReader();
}
