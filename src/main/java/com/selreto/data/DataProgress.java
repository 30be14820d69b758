package com.selreto.data;

/** Receives the progress of reading data. */
public interface DataProgress {

    void execute(DataProgressEventArgs args);
}
