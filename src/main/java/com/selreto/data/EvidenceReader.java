package com.selreto.data;

import com.selreto.inference.Evidence;

/** Reads cases into evidence, one at a time. */
public interface EvidenceReader {

    /** Reads the next case, with its weight, into the evidence; false when there are no more cases. */
    boolean read(Evidence evidence, ReadOptions readOptions);

    void close();
}
