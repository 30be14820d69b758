package com.selreto.data;

import java.util.List;

/**
 A class for reading cases from data rows.
 @see #read()
 @see #readTemporal()
 @see #readNested(int)
 */
public final class DefaultDataReader {
    /**
     * caseId holds the current non temporal case, which is null before the first case and after
     * the last.
     */
    private Integer caseIdIndex;
    private Comparable caseId;
    private Comparable temporalCaseId;
    private int temporalIndex;
    private Comparable lastTime;
    /**
     * Weight of the current case. It is 1.0 when no weight column is set, when the cell is null,
     * and after the last case.
     */
    private double weight = 1.0;
    private long caseCount;
    private double weightSum;
    private long readCount;
    private double readWeight;
    private DataReader caseReader;
    private Integer temporalCaseIndex;
    private long temporalReadCount;
    private DataReader temporalReader;
    /**
     * True while a temporal row has been read but belongs to a later case. That row is held and
     * re-checked rather than re-read.
     */
    private boolean temporalPending;
    private Integer timeIndex;
    private TimeValueType timeValueType;
    private Integer weightIndex;

    /**
     * Arrays indexed by nested reader position. nestedDone[i] plays the same holding role as
     * temporalPending. All stay null when no nested readers are given.
     */
    private NestedDataReader[] nestedReaders;
    private int[] nestedCaseIndexes;
    private boolean[] nestedDone;
    private int[] nestedReadCounts;
    private Comparable[] nestedCaseIds;

    /**
     Initialize an instance of the DefaultDataReader class with a non temporal data reader.
     @param reader A non temporal data reader.
     @param readerOptions The reading options to use.
     */
    public DefaultDataReader(DataReader reader, ReaderOptions readerOptions) {
        this(reader, readerOptions, null, null);
    }

    /**
     Initialize an instance of the DefaultDataReader class with a temporal data reader.
     @param temporalReader A temporal data reader.
     @param temporalReaderOptions The reading options to use.
     */
    public DefaultDataReader(DataReader temporalReader, TemporalReaderOptions temporalReaderOptions) {
        this(null, null, temporalReader, temporalReaderOptions);
    }

    /**
     Initialize an instance of the DefaultDataReader class with both non temporal and temporal data readers.
     @param reader The non temporal data reader to use.
     @param readerOptions These are the options to use with the non temporal reader.
     @param temporalReader The temporal data reader to use.
     @param temporalReaderOptions These are the options to use with the temporal reader.
     */
    public DefaultDataReader(DataReader reader, ReaderOptions readerOptions, DataReader temporalReader, TemporalReaderOptions temporalReaderOptions) {
        this(reader, readerOptions, temporalReader, temporalReaderOptions, null);
    }

    /**
     Initialize an instance of the DefaultDataReader class with a non temporal reader, and optional nested readers.
     @param reader The non temporal data reader to use.
     @param readerOptions These are the options to use with the non temporal reader.
     @param nestedReaders Optional nested readers (if not required, then specify null).
     */
    public DefaultDataReader(DataReader reader, ReaderOptions readerOptions, List<NestedDataReader> nestedReaders) {
        this(reader, readerOptions, null, null, nestedReaders);
    }

    /**
     Initializes a new instance of the DefaultDataReader class.
     @param reader The data reader to use.
     @param readerOptions The options to use with the data reader.
     @param temporalReader The temporal data reader to use.
     @param temporalReaderOptions These are the options to use with the temporal reader.
     @param nestedReaders Optional: List of all nested data readers (or null if not required).
     */
    public DefaultDataReader(DataReader reader, ReaderOptions readerOptions, DataReader temporalReader, TemporalReaderOptions temporalReaderOptions, List<NestedDataReader> nestedReaders) {
        this.caseReader = reader;
        this.temporalReader = temporalReader;

        // Null options are replaced by defaults built from null arguments, and the time value type
        // defaults to INDEX.
        if (readerOptions == null) {
            readerOptions = new ReaderOptions(null);
        }
        if (temporalReaderOptions == null) {
            temporalReaderOptions = new TemporalReaderOptions(null, null, TimeValueType.INDEX);
        }

        if (reader != null) {
            // A column index is looked up only for a non-empty name. Otherwise it stays null and
            // that column is not used.
            if (!CaseCounter.isNullOrEmpty(readerOptions.getCaseIdColumn())) {
                this.caseIdIndex = reader.getColumnIndex(readerOptions.getCaseIdColumn());
            }
            if (!CaseCounter.isNullOrEmpty(readerOptions.getWeightColumn())) {
                this.weightIndex = reader.getColumnIndex(readerOptions.getWeightColumn());
            }
        }
        if (temporalReader != null) {
            if (!CaseCounter.isNullOrEmpty(temporalReaderOptions.getCaseIdColumn())) {
                this.temporalCaseIndex = temporalReader.getColumnIndex(temporalReaderOptions.getCaseIdColumn());
            }
            if (!CaseCounter.isNullOrEmpty(temporalReaderOptions.getTimeColumn())) {
                this.timeIndex = temporalReader.getColumnIndex(temporalReaderOptions.getTimeColumn());
            }
        }

        this.timeValueType = temporalReaderOptions.getTimeValueType();

        // Either a case or a temporal reader is needed, unless exactly one nested reader drives
        // the cases.
        if ((reader == null) && (temporalReader == null)) {
            if (nestedReaders == null || nestedReaders.size() != 1) {
                throw new IllegalArgumentException("Both case and temporal readers cannot be null, unless a single nested reader is specified.");
            }
        }

        // With both readers, temporal rows are matched to cases by id, so both id columns are
        // required.
        if (reader != null && temporalReader != null) {
            if (this.caseIdIndex == null) {
                throw new IllegalArgumentException("Non temporal case Id column is required, when both non temporal and temporal data is read.");
            }
            if (this.temporalCaseIndex == null) {
                throw new IllegalArgumentException("Temporal case Id column is required, when both non temporal and temporal data is read.");
            }
        }

        // An empty nested list is treated like null and leaves the nested arrays null.
        if (nestedReaders != null && nestedReaders.size() != 0) {
            if (this.caseReader == null && nestedReaders.size() > 1) {
                throw new IllegalArgumentException("Multiple nested readers require a reader to be specified for the case table");
            }

            this.nestedReaders = new NestedDataReader[nestedReaders.size()];
            this.nestedCaseIndexes = new int[nestedReaders.size()];
            this.nestedDone = new boolean[nestedReaders.size()];
            this.nestedReadCounts = new int[nestedReaders.size()];
            this.nestedCaseIds = new Comparable[nestedReaders.size()];

            nestedReaders.toArray(this.nestedReaders);
            for (int i = 0; i < this.nestedReaders.length; i++) {
                NestedDataReader nestedReader = this.nestedReaders[i];

                // Nested rows are matched to cases only by id, so each nested reader needs an id
                // column.
                if (CaseCounter.isNullOrEmpty(nestedReader.getCaseIdColumn())) {
                    throw new IllegalArgumentException("Nested readers require a case id column");
                }

                this.nestedCaseIndexes[i] = nestedReader.getDataReader().getColumnIndex(nestedReader.getCaseIdColumn());
            }
        }
    }

    /**
     Read a case from the non temporal reader.
     @return The ReadInfo for the case. This will return null when there are no more non temporal rows.
     @see com.selreto.data.DefaultDataReader#readTemporal()
     @see com.selreto.data.DefaultDataReader#readNested(int)
     */
    public final ReadInfo read() {
        // Counts every call, including the final one that returns null. It adds the weight left by
        // the previous call.
        this.readWeight += this.weight;
        this.readCount++;

        ReadInfo result;
        if (this.caseReader == null) {
            if (this.temporalReader == null) {
                if (this.nestedReaders == null || this.nestedReaders.length != 1) {
                    throw new IllegalStateException("Single nested reader expected.");
                }
                // This call either reads ahead to the next case's first row and holds it, or
                // returns a row still belonging to the previous case. The second outcome means the
                // caller stopped calling readNested too early.
                NestedReadInfo nestedRead = this.readNested(0);
                if (nestedRead != null) {
                    throw new IllegalStateException("ReadCase must be called before ReadNested, and ReadNested must be called repeatedly until it returns false.");
                }

                // A held row starts the next case and supplies its id. The weight stays 1.0
                // because no weight column is read in this mode.
                if (this.nestedDone[0]) {
                    this.caseId = this.nestedCaseIds[0];
                    result = new ReadInfo(this.caseId, this.weight, null);
                    this.weightSum += this.weight;
                    this.caseCount++;
                    return result;
                }
            } else {
                if (this.readTemporal() != null) {
                    throw new IllegalStateException("ReadCase must be called before ReadTemporal, and ReadTemporal must be called repeatedly until it returns false.");
                }

                if (this.temporalPending) {
                    this.caseId = this.temporalCaseId;
                    result = new ReadInfo(this.caseId, this.weight, null);
                    this.weightSum += this.weight;
                    this.caseCount++;
                    return result;
                }
            }

            // A null return means no more cases.
            return null;
        } else {
            if (this.caseReader.read()) {
                // Case ids must be non-null, Comparable and strictly ascending. The forward-only
                // matching in readTemporal and readNested depends on this order.
                if (this.caseIdIndex != null) {
                    Object rawCaseId = this.caseReader.getObject(this.caseIdIndex);
                    if (rawCaseId == null) {
                        throw new IllegalStateException("When a case id column is specified it cannot contain null values.");
                    }

                    Comparable caseId = rawCaseId instanceof Comparable ? (Comparable) rawCaseId : null;
                    if (caseId == null) {
                        throw new IllegalStateException(String.format("Value [%s] in case id column must support the interface IComparable.", this.caseReader.getObject(this.caseIdIndex)));
                    }

                    if (this.caseId != null) {
                        int sign = caseId.compareTo(this.caseId);
                        if (sign == 0) {
                            throw new IllegalStateException(String.format("Duplicate case id [%s] detected.", this.caseId));
                        }

                        if (sign < 0) {
                            throw new IllegalStateException("Data is not sorted by ascending case id.");
                        }
                    }
                    this.caseId = caseId;
                }

                Object weightValue;
                // A non-Number weight throws. No range check is made on the value.
                if (this.weightIndex == null) {
                    this.weight = 1.0;
                } else if ((weightValue = this.caseReader.getObject(this.weightIndex)) == null) {
                    this.weight = 1.0;
                } else {
                    Number number = weightValue instanceof Number ? (Number) weightValue : null;
                    if (number == null) {
                        throw new UnsupportedOperationException(String.format("Conversion from type [%s] not currently supported.", weightValue.getClass().getName()));
                    }
                    this.weight = number.doubleValue();
                }

                result = new ReadInfo(this.caseId, this.weight, this.caseReader);
                this.weightSum += this.weight;
                this.caseCount++;
                return result;
            } else {
                // Once the case rows end, a held temporal or nested row has no case left to match,
                // so it is an error.
                if (this.temporalPending) {
                    throw new IllegalStateException("Temporal data detected that does not have matching (non temporal) case id.");
                }

                if (this.nestedDone != null) {
                    for (int i = 0; i < this.nestedDone.length; i++) {
                        if (this.nestedDone[i]) {
                            throw new IllegalStateException("Nested data detected that does not have matching (non temporal) case id.");
                        }
                    }
                }

                // Resets to the end state so that held rows in later calls compare against no
                // case.
                this.caseId = null;
                this.weight = 1.0;
                return null;
            }
        }
    }

    /**
     Get the number of nested table types, which may be zero.
     @return The number of nested table types, which may be zero.
     */
    public final int getNestedTableCount() {
        return (this.nestedReaders == null) ? 0 : this.nestedReaders.length;
    }

    /**
     Reads nested cases given the index of the nested data reader to use.
     @param nestedIndex The zero based index of the nested reader (i.e. table) to use.
     @return The read information for the nested data.
     @see com.selreto.data.DefaultDataReader#read()
     @throws IllegalArgumentException if nestedIndex is out of range.
     */
    public final NestedReadInfo readNested(int nestedIndex) {
        // Returns null when there are no nested readers. Otherwise the index must be in range.
        if (this.nestedReaders == null) {
            return null;
        }

        if (nestedIndex < 0 || nestedIndex >= this.nestedReaders.length) {
            throw new IllegalArgumentException("nestedTable: Invald nested table index");
        }

        NestedReadInfo result;
        // A new row is read only when none is held. A held row is just re-compared with the
        // current case.
        if (!this.nestedDone[nestedIndex]) {
            if (!this.nestedReaders[nestedIndex].getDataReader().read()) {
                // At the end of the nested data nothing is held, so read does not report an
                // unmatched row.
                this.nestedDone[nestedIndex] = false;
                return null;
            }

            this.nestedReadCounts[nestedIndex]++;

            DataReader reader = this.nestedReaders[nestedIndex].getDataReader();

            Object rawCaseId = reader.getObject(this.nestedCaseIndexes[nestedIndex]);
            if (rawCaseId == null) {
                throw new IllegalStateException("A nested case id column cannot contain null values.");
            }

            Comparable caseId = rawCaseId instanceof Comparable ? (Comparable) rawCaseId : null;

            if (caseId == null) {
                throw new IllegalStateException(String.format("Nested case value [%s] must implement the IComparable interface", reader.getObject(this.nestedCaseIndexes[nestedIndex])));
            }

            // Nested ids must not decrease. Equal ids are allowed because a case may have many
            // nested rows.
            if (this.nestedCaseIds[nestedIndex] != null) {
                int sign = this.nestedCaseIds[nestedIndex].compareTo(caseId);
                if (sign > 0) {
                    throw new IllegalStateException("Data is not sorted by nested case id");
                }
            }

            this.nestedCaseIds[nestedIndex] = caseId;
        }

        // the nested row stays pending unless it belongs to the current case
        boolean matchesCase;
        // An id below the current case throws, equal returns the row, and above holds it for a
        // later case. With no current case, the row is held.
        if (this.caseId != null) {
            int sign = this.nestedCaseIds[nestedIndex].compareTo(this.caseId);
            if (sign < 0) {
                throw new IllegalStateException(String.format("Either data sources are not sorted correctly, or nested case id [%s] has no matching non temporal case.", this.nestedCaseIds[nestedIndex]));
            }
            matchesCase = sign == 0;
        } else {
            matchesCase = false;
        }
        this.nestedDone[nestedIndex] = !matchesCase;

        if (this.nestedDone[nestedIndex]) {
            return null;
        }

        if (this.caseReader != null && this.caseId == null) {
            throw new IllegalArgumentException(String.format("Nested case id [%s] does not have a matching non temporal case id.", this.nestedCaseIds[nestedIndex]));
        }

        // The result wraps the nested reader positioned on the matching row.
        result = new NestedReadInfo(this.nestedReaders[nestedIndex].getDataReader());
        return result;
    }

    /**
     Read a case from the temporal reader.
     @return The TemporalReadInfo for the case. This will return null when there are no more temporal rows.
     @see com.selreto.data.DefaultDataReader#read()
     @see com.selreto.data.DefaultDataReader#readNested(int)
     */
    public final TemporalReadInfo readTemporal() {
        if (this.temporalReader == null) {
            return null;
        }

        // Same hold logic as readNested: a held row is not re-read, only re-compared.
        if (!this.temporalPending) {
            if (!this.temporalReader.read()) {
                this.temporalPending = false;
                return null;
            }

            this.temporalReadCount++;

            Comparable temporalCaseId = null;
            if (this.temporalCaseIndex == null) {
                if (this.caseId != null) {
                    throw new IllegalStateException("Temporal data requires a case column when non temporal data has a case column.");
                }
            } else {
                Object rawCaseId;
                if ((rawCaseId = this.temporalReader.getObject(this.temporalCaseIndex)) == null) {
                    throw new IllegalStateException("When a temporal case id column is specified, it cannot contain null values.");
                }

                if ((temporalCaseId = rawCaseId instanceof Comparable ? (Comparable) rawCaseId : null) == null) {
                    throw new IllegalStateException(String.format("Temporal case value [%s] must implement the IComparable interface", this.temporalReader.getObject(this.temporalCaseIndex)));
                }
            }

            // Without a temporal id column, only the first row read before any case starts a case.
            // The whole temporal table then forms one case.
            boolean caseChanged = true;
            if (this.temporalCaseIndex != null) {
                if (this.temporalCaseId != null) {
                    // Temporal ids must not decrease. Rows with equal ids continue the same case.
                    int sign = this.temporalCaseId.compareTo(temporalCaseId);
                    if (sign > 0) {
                        throw new IllegalStateException("Data is not sorted by temporal case id");
                    }
                    caseChanged = sign != 0;
                }
            } else {
                caseChanged = this.caseCount == 0;
            }

            // The time column is checked per row, so a missing one fails on the first temporal row
            // rather than in the constructor.
            if (this.timeIndex == null) {
                throw new IllegalArgumentException("Temporal data requires a time column");
            }
            Object rawTime = this.temporalReader.getObject(this.timeIndex);
            if (rawTime == null) {
                throw new IllegalArgumentException("Null time value detected in temporal data.");
            }

            Comparable time = rawTime instanceof Comparable ? (Comparable) rawTime : null;
            if (time == null) {
                throw new IllegalStateException(String.format("Time value [%s] must implement the IComparable interface", this.temporalReader.getObject(this.timeIndex)));
            }

            // Within a case, times must strictly increase. Any time may start a new case: for
            // example, case A at times 1 and 2, then case B at time 0, is accepted.
            if (this.lastTime != null) {
                int sign = this.lastTime.compareTo(time);
                if (!caseChanged && (sign >= 0)) {
                    if (sign == 0) {
                        throw new IllegalStateException(String.format("Duplicate time [%s] detected for case [%s].", time, this.temporalCaseId));
                    }

                    throw new IllegalStateException("Temporal data must be sorted by case, and then time.");
                }
            }

            int currentTemporalIndex;
            // With INDEX the time value is itself the zero-based index and must be a Number.
            // intValue truncates it, so 2.7 becomes 2. With VALUE, rows are numbered per case, so
            // times 10.5, 11 and 20 become 0, 1 and 2.
            if (this.timeValueType == TimeValueType.INDEX) {
                if (!(time instanceof Number)) {
                    throw new IllegalStateException(String.format("Failed to convert value [%s] to a zero based time index.", time));
                }
                int timeIndex = ((Number) time).intValue();
                if (timeIndex < 0) {
                    throw new IllegalStateException(String.format("Negative time index [%d] is invalid.", timeIndex));
                }
                currentTemporalIndex = timeIndex;
            } else if (this.timeValueType == TimeValueType.VALUE) {
                currentTemporalIndex = caseChanged ? 0 : this.temporalIndex + 1;
            } else {
                throw new UnsupportedOperationException(String.format("Value [%s] of [%s] not supported.", this.timeValueType, TimeValueType.class.getName()));
            }

            // State is stored only after every check passes.
            this.lastTime = time;
            this.temporalCaseId = temporalCaseId;
            this.temporalIndex = currentTemporalIndex;
        }

        // the temporal row stays pending unless it belongs to the current case
        boolean matchesCase;
        // Without a temporal id column, every row matches once the single case has been started by
        // read.
        if (this.temporalCaseIndex == null) {
            matchesCase = this.caseCount != 0;
        } else if (this.caseId != null) {
            if (this.temporalCaseId == null) {
                matchesCase = true;
            } else {
                // An id below the current case throws, equal returns the row, and above holds it
                // until read reaches that case.
                int sign = this.temporalCaseId.compareTo(this.caseId);
                if (sign < 0) {
                    throw new IllegalStateException(String.format("Either data sources are not sorted correctly, or temporal case id [%s] has no matching non temporal case.", this.temporalCaseId));
                }
                matchesCase = sign == 0;
            }
        } else {
            matchesCase = false;
        }
        this.temporalPending = !matchesCase;

        if (this.temporalPending) {
            return null;
        }

        if (this.caseReader != null && this.caseId == null) {
            throw new IllegalArgumentException(String.format("Temporal case id [%s] does not have a matching non temporal case id.", this.temporalCaseId));
        }

        // The result carries the row's time index, its time value, and the reader positioned on
        // that row.
        return new TemporalReadInfo(this.temporalIndex, this.lastTime, this.temporalReader);
    }

    /**
     True if a temporal reader was specified.
     */
    public final boolean getHasTemporalReader() {
        return this.temporalReader != null;
    }
}
