package com.selreto.data;

/** Options for one read of evidence. */
public interface ReadOptions {

    /** True when the caller has already cleared the evidence, so the reader need not. */
    boolean getCleared();
}
