package com.selreto.data;

///<summary>
/// Allows the including or excluding of data based on a value contained in a column (field).
/// The user must select a column where the value is an integer,
/// and that is guaranteed to have no missing values.
/// A row belongs to the partition whose number equals the column value modulo the partition count.
///</summary>
public final class PartitionDataReaderFilter implements DataReaderFilter {
    /**
     * At least 2, enforced by the constructor.
     */
    private int partitionCount;
    private String partitionColumn;
    private DataPartitioning partitioning;

    ///<summary>
    /// Initializes a new instance of the PartitionDataReaderFilter class.
    ///</summary>
    ///<param name="dataPartitioning">The partition number and whether to include or exclude its data.</param>
    ///<param name="partitionCount">The number of partitions to use.</param>
    ///<param name="partitionColumn">The column to use which is used to determine which partition to place the row in,
    /// see <see cref="PartitionDataReaderFilter"/> class.</param>
    public PartitionDataReaderFilter(DataPartitioning dataPartitioning, int partitionCount, String partitionColumn){
        if (dataPartitioning == null) {
            throw new NullPointerException("dataPartitioning");
        }
        // A count of 1 would place every row in partition 0.
        if (partitionCount < 2) {
            throw new IllegalArgumentException("partitionCount cannot be less than 2");
        }
        if (CaseCounter.isNullOrEmpty(partitionColumn)) {
            throw new IllegalArgumentException("partition column cannot be null or empty");
        }
        this.partitioning = dataPartitioning;
        this.partitionCount = partitionCount;
        this.partitionColumn = partitionColumn;
    }

    ///<summary>
    /// Determines whether a row should be included or not.
    ///</summary>
    ///<param name="record">The row to evaluate.</param>
    ///<returns><c>true</c> to include the row, otherwise <c>false</c>.</returns>
    @Override
    public  final boolean include(DataRecord record) {
        // The column is looked up by name on every row.
        int index = record.getColumnIndex(this.partitionColumn);
        Object objValue = record.getObject(index);
        if (objValue != null) {
            // The cell's text must parse as an int. A value whose text is "7.0" throws
            // NumberFormatException.
            int partitionNumber = Integer.valueOf(objValue.toString());

            // Partition is value modulo count, e.g. 7 % 3 = 1. floorMod keeps the result non-negative,
            // so -7 maps to 2 and negative values fall into partitions of 0 or more.
            boolean isPartition = Math.floorMod(partitionNumber, this.partitionCount) == this.partitioning.getPartitionNumber();
            switch (this.partitioning.getMethod()) {
                case INCLUDE_PARTITION_DATA:
                    return isPartition;
                case EXCLUDE_PARTITION_DATA:
                    // Gives the complement of INCLUDE_PARTITION_DATA for the same partition
                    // number.
                    if (!isPartition) {
                        // exclude the partition, no rows in the partition will be included.
                        return true;
                    } else {
                        return false;
                    }
                default:
                    throw new IllegalStateException();
            }
        } else {
            // Rows cannot be assigned without a value, so a missing one fails the read.
            throw new IllegalStateException(String.format("Partition column [%s] cannot contain missing (null) data", this.partitionColumn));
        }
    }
}
