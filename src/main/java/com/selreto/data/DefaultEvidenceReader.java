package com.selreto.data;

import com.selreto.License;
import com.selreto.State;
import com.selreto.StateValueType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/// <summary>
/// Reads evidence from data.
/// </summary>
/// <remarks>
/// <para>
/// This reader supports both non temporal and temporal data. To read non temporal data use the constructor with non temporal parameters.
/// To read temporal data use the constructor with temporal parameters, or the constructor accepting both.
/// </para>
/// <para>When both non temporal and temporal data are mapped, a case Id column is required for both.</para>
/// <para>If for either non temporal or temporal data, the first row(s) of data contains the column names, then call the data reader's
///	<see cref="DataReader.readHeadings()"/> method before calling any of the methods of the <see cref="DefaultEvidenceReader" /> class.
/// </para>
/// <para>
/// For discrete variables, the data column should contain the state index (zero based), state value or the state name per column value type (index, value, state).
/// </para>
/// <para>When calling <see cref="read(Evidence,ReadOptions)" />, if <see cref="ReadOptions"/>'s 'Cleared' property is false the <see cref="Evidence"/>
/// is cleared before reading.
/// If AutoReadTemporal is true, the temporal evidence (from all the temporal data) is added to the <see cref="Evidence"/> during the <see cref="read(Evidence,ReadOptions)" /> method.
/// If AutoReadTemporal is false, the temporal data can be read using the <see cref="readTemporal(Evidence,ReadOptions)"/> method
/// any number of times for each non temporal case, until that method returns false.
/// </para>
/// </remarks>
public final class DefaultEvidenceReader implements EvidenceReader {

    /**
     * Moves once from open to closed and never back, so release() runs its body at most once
     * however close() and the finalizer interleave.
     */
    private AtomicInteger closeState = new AtomicInteger(CLOSE_STATE_OPEN);

    private static final int CLOSE_STATE_OPEN = 0;
    private static final int CLOSE_STATE_CLOSED = -1;

    /// <summary>
    /// Gets or sets an object instance to track data reading progress.
    /// </summary>
    public final DataProgress getDataProgress() {
        return this.dataProgress;
    }

    /**
     * Can be set at any time. While it is null, reportProgress returns at once and no progress
     * events are sent.
     */
    public final void setDataProgress(DataProgress value) {
        this.dataProgress = value;
    }

    /// <summary>
    /// Gets or set the data progress event interval.
    /// </summary>
    public final int getDataProgressInterval() {
        return this.statistics.getDataProgressInterval();
    }

    /// <summary>
    /// Gets or set the data progress event interval.
    /// </summary>
    public final void setDataProgressInterval(int value) {
        // No range check here. The value is used as a modulus in CaseCounter.reportProgress, so
        // zero throws ArithmeticException there once a DataProgress is set.
        if (this.statistics.getDataProgressInterval() == value) {
            return;
        }
        this.statistics.setDataProgressInterval(value);
    }

    /// <summary>
    /// Gets or sets a value indicating whether the temporal data should automatically be read after calling the
    /// <see cref="read(Evidence,ReadOptions)" /> method or not.
    /// </summary>
    /// <remarks>The default value is <c>true</c>.</remarks>
    /// <seealso cref="readTemporal(Evidence,ReadOptions)" />
    public final boolean getAutoReadTemporal() {
        return this.autoReadTemporal;
    }

    public final void setAutoReadTemporal(boolean value) {
        if (this.autoReadTemporal == value) {
            return;
        }
        this.autoReadTemporal = value;
    }

    /// <summary>
    /// If available, returns non temporal read details for the most recently read case otherwise returns <c>null</c>.
    /// </summary>
    /// <seealso cref="read(Evidence,ReadOptions)" />
    public final ReadInfo getReadInfo() {
        return this.readInfo;
    }

    /// <summary>
    /// If available, returns temporal read details for the most recently read case otherwise returns <c>null</c>.
    /// </summary>
    /// <seealso cref="readTemporal(Evidence,ReadOptions)" />
    public final TemporalReadInfo getTemporalReadInfo() {
        return this.temporalReadInfo;
    }

    /**
     * When true, read() pulls every temporal record for the case before returning, and
     * readTemporal() throws.
     */
    private boolean autoReadTemporal = true;
    private DataProgress dataProgress;
    private ReaderOptions readerOptions;
    ///<summary>
    /// Data reader used for non temporal data
    ///</summary>
    private DataReader caseReader;
    /**
     * Parallel to caseReferences: caseColumnIndexes[i] is the data column for caseReferences[i].
     * It stays null when there is no non temporal reader, and caseReferences is then empty, so it
     * is never indexed.
     */
    private int[] caseColumnIndexes;
    /**
     * Holds the case counts across every read() call, the Express limit check and progress
     * reporting.
     */
    private CaseCounter statistics;
    private ReadInfo readInfo;
    private TemporalReaderOptions temporalReaderOptions;
    ///<summary>
    /// Data reader used for temporal data
    ///</summary>
    private DataReader temporalReader;
    /**
     * Replaced on each temporal read and left null once a case's temporal records run out.
     */
    private TemporalReadInfo temporalReadInfo;
    private int[] temporalColumnIndexes;
    /**
     * Set to null only by close(), which readTemporalCase uses to detect a closed reader.
     */
    private DefaultDataReader dataReader;
    /**
     * Copied into arrays, so later changes to the caller's lists do not change what is read.
     */
    private VariableReference[] caseReferences;
    private VariableReference[] temporalReferences;

    ///<summary>
    /// Initializes a new instance of the <see cref="DefaultEvidenceReader"/> class
    /// using the specified non temporal data reader for non temporal data to read only non temporal data.
    ///</summary>
    ///<param name="reader">The data reader from which to read non temporal data.
    ///</param>
    ///<param name="variables"><see cref="VariableReference"/>s to use when reading from <paramref name="reader"/>. Only these <see cref="Variable"/>s are read. </param>
    ///<param name="readerOptions">Non-Temporal reading options, or<c>null</c> to apply the default options.</param>
    ///<exception cref="IllegalArgumentException">A variable reference is null or a variable is referenced more than once.</exception>
    public DefaultEvidenceReader(DataReader reader, List<VariableReference> variables, ReaderOptions readerOptions) {
        // Temporal-only arguments are null, so the temporal reader is absent and the temporal
        // options get defaults.
        this(reader, variables, readerOptions, null, null, null);
    }

    ///<summary>
    /// Initializes a new instance of the <see cref="DefaultEvidenceReader"/> class
    /// using the specified temporal data reader for temporal only data.
    ///</summary>
    ///<param name="readerTemporal">The data reader from which to read temporal data.
    ///</param>
    ///<param name="variablesTemporal"><see cref="VariableReference"/>s to use when reading from <paramref name="readerTemporal"/>. Only these <see cref="Variable"/>s are read. </param>
    ///<param name="temporalReaderOptions">Temporal reading options, or <c>null</c> to apply the default options.</param>
    ///<exception cref="IllegalArgumentException">A variable reference is null or a variable is referenced more than once.</exception>
    public DefaultEvidenceReader(DataReader readerTemporal, List<VariableReference> variablesTemporal, TemporalReaderOptions temporalReaderOptions) {
        this(null, null, null, readerTemporal, variablesTemporal, temporalReaderOptions);
    }

    ///<summary>
    /// Initializes a new instance of the <see cref="DefaultEvidenceReader"/> class
    /// using the specified non temporal and temporal data readers.
    ///</summary>
    ///<param name="reader">The data reader from which to read non temporal data.
    ///</param>
    ///<param name="variables"><see cref="VariableReference"/>s to use when reading from <paramref name="reader"/>. Only these <see cref="Variable"/>s are read. </param>
    ///<param name="readerOptions">Non-Temporal reading options, or<c>null</c> to apply the default options.</param>
    ///<param name="readerTemporal">The data reader from which to read temporal data.
    ///</param>
    ///<param name="variablesTemporal"><see cref="VariableReference"/>s to use when reading from <paramref name="readerTemporal"/>. Only these <see cref="Variable"/>s are read. </param>
    ///<param name="temporalReaderOptions">Temporal reading options, or <c>null</c> to apply the default options.</param>
    ///<exception cref="IllegalArgumentException">
    /// <list type="bullet">
    /// <item>Both readers are null.</item>
    /// <item>A variable reference is null or a variable is referenced more than once.</item>
    /// </list>
    /// </exception>
    ///<exception cref="IllegalStateException">A case Id column is not specified when both non temporal and temporal data is mapped.</exception>
    public DefaultEvidenceReader(DataReader reader, List<VariableReference> variables, ReaderOptions readerOptions, DataReader readerTemporal, List<VariableReference> variablesTemporal, TemporalReaderOptions temporalReaderOptions) {
        // using non temporal and temporal data readers.

        if (reader == null && readerTemporal == null) {
            // At least one source is needed; either one alone is allowed.
            throw new IllegalArgumentException("Both readers cannot be null.");
        }

        // Defaults are filled in before the case Id check below, so a null option object fails
        // that check rather than throwing NullPointerException.
        if (readerOptions == null) {
            readerOptions = new ReaderOptions(null);
        }

        if (temporalReaderOptions == null) {
            temporalReaderOptions = new TemporalReaderOptions(null, null, TimeValueType.INDEX);
        }

        // With two sources, the case Id columns are what pair temporal rows with their non
        // temporal case, so both must be named.
        if (reader != null && readerTemporal != null) {
            if (CaseCounter.isNullOrEmpty(readerOptions.getCaseIdColumn())) {
                throw new IllegalStateException("Non temporal case Id column is required, when both non temporal and temporal data is mapped.");
            }
            if (CaseCounter.isNullOrEmpty(temporalReaderOptions.getCaseIdColumn())) {
                throw new IllegalStateException("Temporal case Id column is required, when both non temporal and temporal data is mapped.");
            }
        }

        this.caseReader = reader;
        // A null list is treated as empty, so the read loops run zero times rather than failing.
        if (variables == null) {
            variables = new ArrayList<VariableReference>();
        }
        this.caseReferences = new VariableReference[variables.size()];
        variables.toArray(this.caseReferences);
        this.temporalReader = readerTemporal;
        if (variablesTemporal == null) {
            variablesTemporal = new ArrayList<VariableReference>();
        }
        this.temporalReferences = new VariableReference[variablesTemporal.size()];
        variablesTemporal.toArray(this.temporalReferences);

        // set the reader options
        this.readerOptions = readerOptions;
        this.temporalReaderOptions = temporalReaderOptions;
        // A fresh counter per reader, so counts and the progress interval start from zero and
        // 1000.
        this.statistics = new CaseCounter();

        // check variable references for duplicates
        HashSet<Variable> caseVars = new HashSet<Variable>();
        // One set is shared by both calls, so the same variable cannot appear in both the non
        // temporal and the temporal list, as well as not twice in one list.
        checkDuplicates(variables, caseVars);
        checkDuplicates(variablesTemporal, caseVars);

        // Indexes are resolved once here, so column lookups by name are not repeated per row.
        if (this.caseReader != null) {
            // These contains the column indexes of the stuff we are interested in.
            ColumnIndexes<Integer, Integer, Integer, int[]> caseValues = new ColumnIndexes<Integer, Integer, Integer, int[]>();

            // step 1 - map index column(s) for the case Id, weight and time
            mapColumns(this.caseReader, readerOptions.getCaseIdColumn(), readerOptions.getWeightColumn(), null, this.caseReferences, caseValues);

            // step 2 - column indexes for the mapped variables
            this.caseColumnIndexes = caseValues.referenceIndexes;
        }

        // The temporal source maps a time column but no weight column. Case weight comes only from
        // the non temporal options.
        if (this.temporalReader != null) {
            ColumnIndexes<Integer, Integer, Integer, int[]> temporalValues = new ColumnIndexes<Integer, Integer, Integer, int[]>();
            mapColumns(this.temporalReader, temporalReaderOptions.getCaseIdColumn(), null, temporalReaderOptions.getTimeColumn(), this.temporalReferences, temporalValues);

            // step 2 - column indexes for the mapped variables
            this.temporalColumnIndexes = temporalValues.referenceIndexes;
        }

        if (dataReader == null) {
            dataReader = new DefaultDataReader(caseReader, readerOptions, temporalReader, temporalReaderOptions);
        }
    }

    ///<summary>
    /// Finalizer.
    ///</summary>
    @Override
    protected final void finalize() throws Throwable{
        // Passes false, which only marks the reader closed. The underlying readers are closed only
        // through close().
        super.finalize();
        release(false);
    }

    ///<summary>
    /// Closes the reader, closing all underlying resources.
    ///</summary>
    @Override
    public final void close() {
        // Closes both underlying readers. Calls after the first do nothing.
        release(true);
    }

    ///<summary>
    ///Reads evidence from the non temporal data and (optionally) temporal data.
    /// The non temporal data is always read, if there is no data available then false is returned,
    /// otherwise true is returned.
    /// If AutoReadTemporal is true, then the temporal evidence (from all the temporal data) is added to the <see cref="Evidence"/>
    /// during the read method.
    /// If AutoReadTemporal is false, the temporal data can be read using the <see cref="readTemporal(Evidence,ReadOptions)"/> method any number of times for
    /// each non temporal case, until that method returns false.
    ///</summary>
    ///<param name="evidence">The <see cref="Evidence"/> instance to populate.</param>
    ///<param name="readOptions">The read options which control the behaviour of the read.</param>
    ///<exception cref="IllegalStateException">
    /// <list type="bullet">
    /// <item>The evidence parameter is not clear, prior to calling the read method.</item>
    /// <item>The number of cases exceeds the limit of the Express edition.</item>
    /// <item>Cannot match a value to a state.</item>
    /// <item>Cannot match value to variable.</item>
    /// <item>Negative state index invalid for variable.</item>
    /// <item>State index is invalid for variable.</item>
    /// <item>Failed to convert value to an index for variable.</item>
    /// <item>Failed to convert value to a double precision floating point value, for variable.</item>
    /// </list>
    /// </exception>
    @Override
    public final boolean read(Evidence evidence, ReadOptions readOptions) {

        // The evidence argument has no explicit null check here; a null evidence fails on its
        // first use below.
        if (readOptions == null) {
            throw new NullPointerException("readOptions");
        }

        // With Cleared true the caller promises the evidence is already empty. The two checks
        // below still enforce it.
        if (!readOptions.getCleared()) {
            // clear evidence so we read fresh data
            evidence.clear();
        }

        // Evidence left over from a previous case would mix into this one, so any leftover value
        // or a weight other than 1 is rejected.
        if (evidence.size() != 0) {
            throw new IllegalStateException("Evidence has not been cleared.");
        }

        if (evidence.getWeight() != 1) {
            throw new IllegalStateException("Evidence has not been cleared, as the case weight does not equal 1.");
        }

        // Now read.  This method populates the field 'readInfo'.
        this.readInfo = this.dataReader.read();
        // Null means no more cases. reportProgress(false) sends the final progress event once, and
        // later calls after the end send nothing.
        if (this.readInfo == null) {

            // no more data, report the end of reading
            this.statistics.reportProgress(false, this.getDataProgress());

            return false;
        }

        // set the case weight
        evidence.setWeight(this.readInfo.getWeight());

        {
            // A null cell sets no evidence, so that variable stays missing for this case.
            for (int i = 0; i < this.caseReferences.length; i++) {
                // get the number of the column we are reading
                int columnIndex = this.caseColumnIndexes[i];
                Object value;

                // and the value found in that column
                if ((value = this.readInfo.getRecord().getObject(columnIndex)) != null) {
                    VariableReference varRef = this.caseReferences[i];
                    setEvidenceValue(
                            value,
                            evidence,
                            varRef.getVariable(),
                            varRef.getColumnValueType(),
                            varRef.getStateNotFoundAction(),
                            null
                    );
                }
            }

            // temporal data
            if (this.autoReadTemporal) {
                // Drains every temporal record for the current case, each call adding evidence at
                // that record's time index.
                for (; ; ) {
                    boolean result = this.readTemporalCase(evidence);
                    if (!result)
                        break;
                }
            }

            // This count covers cases finished before this one. The current case is added to the
            // statistics only after the check.
            double count = getWeightedCaseCount();

            if (License.getIsExpress()){
                int limit = 1;
                switch (limit) {
                    case 1:
                        if (count > 2000.0) {
                            throw new IllegalStateException(String.format("The Express edition limits the number of cases to %d.", 2000));
                        }
                        break;
                    case 2:
                        if (count > 200.0) {
                            throw new IllegalStateException(String.format("The Express edition limits individual sequence lengths to %d.", 200));
                        }
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }

            // update internal statistics
            this.statistics.addWeight(evidence.getWeight());
            // Runs after addWeight, so the progress interval is tested against a count that
            // includes this case.
            this.statistics.reportProgress(true, this.getDataProgress());

            return true;
        }
    }

    ///<summary>
    /// Gets the number of cases read without applying the weight (if specified) for each case.
    ///</summary>
    public final long getUnweightedCaseCount() {
        return this.statistics.getUnweightedCaseCount();
    }


    ///<summary>
    /// Gets the number of cases read after applying the weight (if specified) for each case.
    ///</summary>
    public final double getWeightedCaseCount() {
        return this.statistics.getWeightedCaseCount();
    }

    ///<summary>
    /// Reads temporal evidence for the non temporal case. The non temporal case should be read prior to calling this method
    /// using the read method. If there is no temporal data available then false is returned, otherwise true is returned.
    /// This method should be called until it returns false, as each call reads a single temporal evidence record;
    /// a case can have any number of temporal evidence records.
    /// This method can only be called if AutoReadTemporal is false.
    ///</summary>
    ///<param name="evidence">An Evidence instance to populate.</param>
    ///<param name="readOptions">The read options which control the behaviour of the read.</param>
    ///<exception cref="IllegalStateException">
    /// <list type="bullet">
    /// <item>AutoReadTemporal is true.</item>
    /// <item>The read must be called (for each case) before ReadTemporal is called, even if there is no non temporal data.</item>
    /// <item>Cannot match a value to a state.</item>
    /// <item>Cannot match value to variable.</item>
    /// <item>Negative state index invalid for variable.</item>
    /// <item>State index is invalid for variable.</item>
    /// <item>Failed to convert value to an index for variable.</item>
    /// <item>Failed to convert value to a double precision floating point value, for variable.</item>
    /// </list>
    /// </exception>
    public final boolean readTemporal(Evidence evidence, ReadOptions readOptions) {
        // Unlike read(), the evidence is neither cleared nor checked. Records are added to
        // whatever the preceding read() left.
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        if (readOptions == null) {
            throw new NullPointerException("readOptions");
        }
        // With auto reading on, read() has already consumed the temporal records, so manual calls
        // are refused.
        if (this.autoReadTemporal) {
            throw new IllegalStateException("This method cannot be called when AutoReadTemporal is true.");
        }
        return readTemporalCase(evidence);
    }

   /**
    * The caller's set collects every variable seen, so one set can span several lists. Throws on a
    * null reference or a repeated variable.
    */
   private static void checkDuplicates(List<VariableReference> references, HashSet<Variable> variables) {
        if (references == null) {
            return;
        }

        VariableReference r;

        ListIterator<VariableReference> iterator = references.listIterator();
        while (iterator.hasNext()) {
            r = iterator.next();
            if (r == null) {
                throw new IllegalArgumentException("Variable references cannot be null.");
            }

            if (!variables.add(r.getVariable())) {
                throw new IllegalArgumentException(String.format("Duplicate variable reference detected for variable [%s]", r.getVariable().getName()));
            }
        }
    }

    ///<summary>
    /// Looks up the column indexes of the specified columns and of each reference's column.
    /// Columns that are not specified get a <c>null</c> index.
    ///</summary>
    private static void mapColumns(DataReader dataReader, String caseIdColumn, String weightColumn, String timeColumn, VariableReference[] references, ColumnIndexes<Integer,Integer,Integer,int[]> result) {
        // Every field is reset first, so a column that is not specified always reads back as null.
        result.caseIdIndex = null;
        result.weightIndex = null;
        result.timeIndex = null;
        result.referenceIndexes = null;

        if (!CaseCounter.isNullOrEmpty(caseIdColumn)) {
            // specified column
            result.caseIdIndex = dataReader.getColumnIndex(caseIdColumn);
        }

        if (!CaseCounter.isNullOrEmpty(weightColumn)) {
            // specified column
            result.weightIndex = dataReader.getColumnIndex(weightColumn);
        }

        if (!CaseCounter.isNullOrEmpty(timeColumn)) {
            // specified column
            result.timeIndex = dataReader.getColumnIndex(timeColumn);
        }

        // referenceIndexes has one entry per reference, in the same order, which the read loops
        // rely on.
        if (references != null) {
            result.referenceIndexes = new int[references.length];

            for (int i = 0; i < references.length; i++) {
                // and find the column numbers in the data which we map from
                result.referenceIndexes[i] = dataReader.getColumnIndex(references[i].getColumn());
            }
        }
    }

    private void release(boolean userCallDispose) {
        // Only the first caller gets past this compare-and-set.
        if (this.closeState.compareAndSet(CLOSE_STATE_OPEN, CLOSE_STATE_CLOSED)) {
            // Fields are cleared only on the close() path. The finalizer path leaves them as they
            // are.
            if (userCallDispose) {
                this.dataReader = null;
                if (this.caseReader != null) {
                    this.caseReader.close();
                }
                this.caseReader = null;

                if (this.temporalReader != null) {
                    this.temporalReader.close();
                }
                this.temporalReader = null;

                this.caseColumnIndexes = null;
                this.temporalColumnIndexes = null;
            }
        }
    }

    /**
     * Reads one temporal record for the current case into the evidence. Returns false once that
     * case has no more records.
     */
    private boolean readTemporalCase(Evidence evidence) {

        // dataReader becomes null only in close(), so this is reached after the reader is closed.
        if (this.dataReader == null) {
            throw new IllegalStateException("Read must be called (for each case) before ReadTemporal is called, even if there is no non temporal data.");
        }

        // delegate
        this.temporalReadInfo = this.dataReader.readTemporal();

        if (this.temporalReadInfo == null) {
            // no more temporal data for this case
            return false;
        }

        // Case statistics
        this.statistics.incrementTemporalCount();
        // The temporal count goes up before reporting, so every record, not every case, is tested
        // against the interval.
        this.statistics.reportTemporalProgress(this.getDataProgress());

        // Same alignment as the non temporal loop: temporalColumnIndexes[i] belongs to
        // temporalReferences[i].
        for (int i = 0; i < this.temporalReferences.length; i++) {
            // get the number of the column we are reading
            int columnIndex = this.temporalColumnIndexes[i];
            Object value;

            // and the value found in that column
            if ((value = this.temporalReadInfo.getRecord().getObject(columnIndex)) != null) {
                VariableReference varRef = this.temporalReferences[i];
                setEvidenceValue(
                        value,
                        evidence,
                        varRef.getVariable(),
                        varRef.getColumnValueType(),
                        varRef.getStateNotFoundAction(),
                        this.temporalReadInfo.getTimeIndex()
                );
            }
        }

        return true;
    }

    /**
     * One name lookup per variable, built the first time a name is matched and reused for every
     * later row and time index.
     */
    private Map<Variable, StateLookup> stateFinders = new HashMap<Variable, StateLookup>();

    ///<summary>
    /// Interprets the specified value as a state index, value or name (per the column value type) and sets the
    /// appropriate evidence in the <c>Evidence</c> instance.
    ///</summary>
    ///<param name="value">The value found for the specified variable at the specified time index.</param>
    ///<param name="evidence">The Evidence to contain the specified value.</param>
    ///<param name="variable">The variable for which the evidence is being set.</param>
    ///<param name="timeIndex">The time index if temporal data is being set.</param>
    private void setEvidenceValue(Object value, Evidence evidence, Variable variable, ColumnValueType columnValueType, StateNotFoundAction stateNotFoundAction, Integer timeIndex) {
        // Continuous values must be a Number. A string such as "1.5" throws rather than being
        // parsed.
        if (variable.getValueType() == VariableValueType.CONTINUOUS) {
            evidence.set(variable, CaseCounter.asDouble(value, variable), timeIndex);

        } else {
            // A null column value type is neither INDEX nor VALUE, so it is read as a state name.
            if (columnValueType == ColumnValueType.INDEX) {
                // Only Number values are accepted, so the text "2" throws.
                if (value instanceof Number) {
                    // intValue truncates, so 2.9 selects state 2. Valid indexes run from 0 to
                    // states.size()-1.
                    int index = ((Number)value).intValue();
                    if (index < 0) {
                        throw new IllegalStateException(String.format("Negative state index [%d] invalid for variable [%s].", index, variable.getName()));
                    }
                    if (index >= variable.getStates().size()) {
                        throw new IllegalStateException(String.format("State index [%d] is invalid for variable [%s].  State indexes are zero based.", index, variable.getName()));
                    }
                    // set state index evidence.
                    evidence.setState(variable, index, timeIndex);
                } else {
                    throw new IllegalStateException(String.format("Failed to convert value [%s] to an index for variable [%s]", value, variable.getName()));
                }
            } else if (columnValueType == ColumnValueType.VALUE) {

                // VALUE matching needs the variable's states to carry values. A type of NONE fails
                // before any lookup.
                StateValueType svt = variable.getStateValueType();
                if (svt == StateValueType.NONE) {
                    throw new IllegalStateException(String.format("Cannot match value to variable [%s] because the variable's %s = %s.", variable.getName(), StateValueType.class.getName(), svt));
                }

                // Get a State object which matches the value.
                State s;

                if (svt == StateValueType.DOUBLE_INTERVAL) {
                    s = variable.findStateByValue(CaseCounter.asDouble(value, variable));
                } else if (svt == StateValueType.INTEGER) {
                    // intValue truncates, so 3.7 is matched as 3.
                    if (value instanceof Number) {
                        s = variable.findStateByValue(((Number)value).intValue());
                    } else {
                        throw new IllegalStateException(String.format("Failed to convert value [%s] to an integer value, for variable [%s]", value, variable.getName()));
                    }
                } else if (svt == StateValueType.BOOLEAN) {
                    boolean bool = false;
                    if (value instanceof Boolean) {
                        bool = (boolean)value;
                    } else if (value instanceof Number) {
                        // Any number whose integer part is nonzero is true, so 0.5 truncates to 0
                        // and gives false.
                        bool = ((Number)value).intValue() != 0;
                    } else {
                        throw new IllegalStateException(String.format("Failed to convert value [%s] to an boolean value, for variable [%s]", value, variable.getName()));
                    }
                    s = variable.findStateByValue(bool);
                } else {
                    throw new UnsupportedOperationException(String.format("[%s.%s] not supported.", StateValueType.class.getName(), variable.getStateValueType()));
                }

                if (s == null) {
                    if (stateNotFoundAction == StateNotFoundAction.THROW_EXCEPTION) {
                        throw new IllegalStateException(String.format("Value [%s] could not be matched to any state value of variable [%s].  The 'State not found action' is currently set to [%s] for this variable.", value, variable.getName(), stateNotFoundAction));
                    } else if (stateNotFoundAction == StateNotFoundAction.MISSING_VALUE) {
                        // MISSING_VALUE turns an unmatched value into missing evidence for the
                        // variable, clearing any value set earlier at this time index. Any other
                        // action, including null, throws UnsupportedOperationException.
                        s = null;
                    } else {
                        throw new UnsupportedOperationException();
                    }
                }

                // Set the found state.
                if (s != null) {
                    // set state evidence.
                    evidence.setState(variable, s.getIndex(), timeIndex);
                }
                else {
                    // treat as missing
                    evidence.clear(variable, timeIndex);
                }

            } else {
                // the value is interpreted as a state name

                String name = String.valueOf(value);
                // The lookup is built lazily, so a variable with duplicate state names fails only
                // when its first name is matched.
                StateLookup stateLookup = stateFinders.get(variable);
                if (stateLookup == null) {
                    stateLookup = new StateLookup(variable);
                    stateFinders.put(variable, stateLookup);
                }
                // lookup state by name
                State s = stateLookup.findState(name, stateNotFoundAction);
                // Null comes back only when the action is not THROW_EXCEPTION, and the value is
                // then treated as missing.
                if (s == null) {
                    // treat as missing
                    evidence.clear(variable, timeIndex);
                }
                else {
                    // set state evidence.
                    evidence.setState(variable, s.getIndex(), timeIndex);
                }
            }
        }
    }

}
