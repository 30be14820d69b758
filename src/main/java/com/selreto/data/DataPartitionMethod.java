package com.selreto.data;

/** Whether a partitioned read keeps only the rows of the partition, or all rows but those. */
public enum DataPartitionMethod {
    INCLUDE_PARTITION_DATA,
    EXCLUDE_PARTITION_DATA
}
