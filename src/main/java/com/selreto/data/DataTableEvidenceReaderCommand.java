package com.selreto.data;

import java.util.List;

/**
 * Reads cases from data tables: each {@link #executeReader} opens a new
 * {@link DefaultEvidenceReader} over the case table and, when given, the temporal table.
 */
public final class DataTableEvidenceReaderCommand implements EvidenceReaderCommand {

    private final DataTable table;
    private final List<VariableReference> variables;
    private final ReaderOptions readerOptions;
    private final DataReaderFilter filter;
    private final DataTable temporalTable;
    private final List<VariableReference> temporalVariables;
    private final TemporalReaderOptions temporalReaderOptions;

    public DataTableEvidenceReaderCommand(DataTable table, List<VariableReference> variables, ReaderOptions readerOptions) {
        this(table, variables, readerOptions, null, null, null, null);
    }

    /**
     * @param table the case table, or null for temporal data alone
     * @param filter the rows of the case table to read, or null for all
     * @param temporalTable the temporal table, or null for non temporal data alone
     */
    public DataTableEvidenceReaderCommand(DataTable table, List<VariableReference> variables, ReaderOptions readerOptions, DataReaderFilter filter,
            DataTable temporalTable, List<VariableReference> temporalVariables, TemporalReaderOptions temporalReaderOptions) {
        this.table = table;
        this.variables = variables;
        this.readerOptions = readerOptions;
        this.filter = filter;
        this.temporalTable = temporalTable;
        this.temporalVariables = temporalVariables;
        this.temporalReaderOptions = temporalReaderOptions;
    }

    @Override
    public EvidenceReader executeReader() {
        return new DefaultEvidenceReader(table == null ? null : new DataTableReader(table, filter), variables, readerOptions,
                temporalTable == null ? null : new DataTableReader(temporalTable), temporalVariables, temporalReaderOptions);
    }
}
