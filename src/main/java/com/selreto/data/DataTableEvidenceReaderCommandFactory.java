package com.selreto.data;

import java.util.ArrayList;
import java.util.List;

import com.selreto.Network;
import com.selreto.Variable;

/**
 * Makes commands over a case table whose columns are matched by name to a network's variables;
 * the cells of discrete columns are read as the given column value type. Partitions are taken by
 * the integer value of the partition column.
 */
public final class DataTableEvidenceReaderCommandFactory implements EvidenceReaderCommandFactory {

    private final DataTable table;
    private final ReaderOptions readerOptions;
    private final ColumnValueType columnValueType;
    private final String partitionColumn;

    public DataTableEvidenceReaderCommandFactory(DataTable table, ReaderOptions readerOptions, ColumnValueType columnValueType, String partitionColumn) {
        this.table = table;
        this.readerOptions = readerOptions;
        this.columnValueType = columnValueType;
        this.partitionColumn = partitionColumn;
    }

    @Override
    public EvidenceReaderCommand create(Network network) {
        return create(network, null);
    }

    @Override
    public EvidenceReaderCommand createPartitioned(Network network, DataPartitioning partitioning, int partitionCount) {
        return create(network, new PartitionDataReaderFilter(partitioning, partitionCount, partitionColumn));
    }

    private EvidenceReaderCommand create(Network network, DataReaderFilter filter) {
        List<VariableReference> variables = new ArrayList<VariableReference>();
        for (DataColumn column : table.getColumns()) {
            Variable variable = network.getVariables().get(column.getColumnName());
            if (variable != null) {
                variables.add(new VariableReference(variable, columnValueType, column.getColumnName()));
            }
        }
        return new DataTableEvidenceReaderCommand(table, variables, readerOptions, filter, null, null, null);
    }
}
