package com.selreto.data;

/** Decides which rows a reader returns. */
public interface DataReaderFilter {

    boolean include(DataRecord record);
}
