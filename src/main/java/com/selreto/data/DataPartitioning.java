package com.selreto.data;

/**
 *
 Represents an automatic partitioning method.
 *
 */
public final class DataPartitioning {
    /**
     * Holds the partition number and method exactly as given; neither is validated here.
     */
    private int partitionNumber;
    private DataPartitionMethod method;

    /**
     Initializes a new instance of the DataPartitioning class.
     @param partitionNumber The partition number.
     @param method The partitioning method.
     */
    public DataPartitioning(int partitionNumber, DataPartitionMethod method) {
        this.partitionNumber = partitionNumber;
        this.method = method;
    }

    public final int getPartitionNumber() {
        return this.partitionNumber;
    }

    public final DataPartitionMethod getMethod() {
        return this.method;
    }
}
