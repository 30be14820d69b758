package com.selreto.data;

/** A forward-only cursor over rows of data; it is positioned on the row that read last moved to. */
public interface DataReader extends DataRecord {

    /** Moves to the next row; false when there is none. */
    boolean read();

    void close();
}
