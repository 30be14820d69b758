/*
 * Stores per-variable evidence for one network, indexed by variable position, together with an
 * evidence weight kept by a Weight object. Each variable's VariableQueryState holds hard evidence
 * as a scalar, soft evidence as a likelihood array, or per-time-slice evidence in a variableInfo
 * object for temporal nodes, plus an evidenceType tag. The intrusive list setIndices holds exactly
 * those variables that currently have evidence, so size() and getVariables() never scan the whole
 * network. Node overloads only accept single-variable nodes and forward to the Variable overloads,
 * which validate through checkVariable, checkTime and checkValue before changing state. The
 * onVariablesChanged and onStateCountChange hooks keep the indexed array and stored state indices
 * aligned when the network's variables or a variable's states change.
 */
package com.selreto.inference;

import com.selreto.CollectionAction;
import com.selreto.License;
import com.selreto.Network;
import com.selreto.NetworkVariableCollection;
import com.selreto.Node;
import com.selreto.NodeVariableCollection;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;

/**
 * Default evidence.
 */
public final class DefaultEvidence implements Evidence {

    /**
     * Intrusive list of the variables that have evidence; each node's value is the variable index
     * and belongs to that variable's VariableQueryState, so a node's list field is non-null
     * exactly while that variable has evidence.
     */
    private final IntrusiveList<Integer> setIndices = new IntrusiveList<Integer>();

    /**
     * Per-variable state indexed by Variable.getIndex(); after inserts its length can exceed
     * variableCount, and the extra slots are null.
     */
    private VariableQueryState[] variableStates;

    private Network network;

    /**
     * Nesting depth of beginUpdate/endUpdate pairs, raised and lowered atomically.
     */
    private AtomicInteger updateDepth = new AtomicInteger();

    /**
     * Number of network variables the array currently tracks; it is refreshed from the network
     * before each structural change is applied.
     */
    private int variableCount;

    /**
     * Builds empty evidence for the network; initialize rejects a null network with
     * NullPointerException.
     */
    public DefaultEvidence(Network network) {
        initialize(network);
    }

    /**
     * Creates a DefaultEvidence and copies from <code>evidence</code>.
     *
     * @param evidence the evidence to copy.
     */
    public DefaultEvidence(Evidence evidence) {
        // The source's network is read before the null check, then copy replaces the empty
        // evidence with the source's weight and per-variable evidence.
        this(evidence.getNetwork());
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        copy(evidence);
    }

    /**
     * Takes the direct copyFrom path, which reads the other instance's internal arrays instead of
     * going through the Evidence interface.
     */
    public DefaultEvidence(DefaultEvidence evidence) {
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        initialize(evidence.network);
        copyFrom(evidence);
    }

    /**
     * Counts variables with evidence, not time slices; a temporal variable with several slices
     * counts once.
     */
    public int size() {
        return setIndices.count;
    }

    public Network getNetwork() {
        return this.network;
    }

    /**
     * Evidence weight held both as a plain value and as a log value; it starts at 1.0 and resetAll
     * restores it to 1.0.
     */
    private Weight weight = new Weight(1.0);

    /**
     * @return the weight of the evidence.
     */
    public double getWeight() {
        return weight.getWeight();
    }

    /**
     * Sets the weight of the evidence.
     *
     * @param value the weight.
     */
    public void setWeight(double value) {
        // An equal value leaves the Weight object untouched.
        if (weight.getWeight() == value) {
            return;
        }
        weight.setWeight(value);
    }

    /**
     * @return the log weight of the evidence.
     */
    public double getLogWeight() {
        return weight.getLogWeight();
    }

    /**
     * Sets the log weight of the evidence.
     *
     * @param value the log weight.
     */
    public void setLogWeight(double value) {
        if (weight.getLogWeight() == value) {
            return;
        }
        weight.setLogWeight(value);
    }

    /**
     * Must be balanced by endUpdate; load uses a try/finally pair so a failed read still lowers
     * the depth.
     */
    public void beginUpdate() {
        updateDepth.incrementAndGet();
    }

    /**
     * With no time the variable's whole evidence is cleared; with a time only that slice goes, and
     * the variable leaves the index once its last slice is removed.
     */
    @Override
    public void clear(Variable variable, Integer time) {
        checkVariable(variable);

        if (time == null) {
            clearIndex(variable.getIndex(), false);
        } else {
            VariableQueryState queryState = variableStates[variable.getIndex()];
            IntrusiveListNode indexList = queryState.indexList;
            // Only a variable already in the index has slices to remove; otherwise the call does
            // nothing.
            if (indexList.list != null) {
                // remove time slice
                queryState.variableInfo.remove(time);
                // Removing the last slice drops the variable from setIndices and sets it to NONE,
                // keeping the index and type in step with the stored slices.
                if (queryState.variableInfo.getEvidenceCount() == 0) {
                    setIndices.remove(queryState.indexList);
                    queryState.evidenceType = EvidenceType.NONE;
                }
            }
        }
    }

    /**
     * Forwards to the Variable overload; nodes with zero or several variables are rejected.
     */
    public void clear(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with one variable.");
        }
        clear(node.getVariables().get(0), time);
    }

    public void clear(Variable variable) {
        clear(variable, null);
    }

    /**
     * Unlike the single-variable node overloads, this clears every variable of the node, one by
     * one, with no time.
     */
    public void clear(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        NodeVariableCollection variables = node.getVariables();
        int count = variables.size();
        for (int i = 0; i < count; i++) {
            Variable variable = variables.get(i);

            clear(variable);
        }
    }

    /**
     * Clears all of the evidence.
     */
    public void clear() {
        // Drops every variable's evidence and resets the weight to 1.0.
        resetAll(true);
    }

    /**
     * Copies from <code>evidence</code>.
     * This will replace any existing evidence.
     *
     * @param evidence the evidence to copy from.
     */
    public void copy(Evidence evidence) {
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }

        // Starting from empty matters: copyFrom adds each source node with addFirst and does not
        // check whether it is already listed.
        resetAll(false);

        // Another DefaultEvidence is copied directly from its internal state; any other Evidence
        // is copied through its public getters, one variable at a time.
        DefaultEvidence defaultEvidence = evidence instanceof DefaultEvidence ? (DefaultEvidence)evidence : null;
        if (defaultEvidence != null) {
            copyFrom(defaultEvidence);
        } else {

            // The log form is copied so the weight is carried over as the source reports it.
            weight.setLogWeight(evidence.getLogWeight());

            // The array is sized by size(), the count of variables with evidence, which
            // getVariables requires as its minimum length.
            Variable[] variables = new Variable[evidence.size()];
            evidence.getVariables(variables);

            for (int i = 0; i < variables.length; i++) {
                Variable variable = variables[i];
                copyVariable(evidence, variable, false);
            }
        }
    }

    public void copy(Evidence evidence, Variable variable) {
        copyVariable(evidence, variable, true);
    }

    /**
     * Copies one variable's evidence, either whole when time is null or for a single time slice.
     */
    public void copy(Evidence evidence, Variable variable, Integer time) {
        if (time == null) {
            copyVariable(evidence, variable, true);
        } else {
            // The source's type at that slice decides which setter is used; NONE clears the slice
            // here as well.
            EvidenceType type = evidence.getEvidenceType(variable, time);
            if (type == EvidenceType.HARD) {
                set(variable, evidence.get(variable, time), time);
            } else if (type == EvidenceType.SOFT) {
                double[] softStates = new double[variable.getStates().size()];
                evidence.getStates(variable, softStates, time);
                setStates(variable, softStates, time);
            } else if (type == EvidenceType.TEMPORAL) {
                // A single slice reports HARD, SOFT or NONE, so TEMPORAL at a given time is
                // treated as an inconsistent state.
                throw new IllegalStateException("Evidence type is temporal but a time was specified");
            } else if (type == EvidenceType.NONE) {
                clear(variable, time);
            } else {
                throw new UnsupportedOperationException("Evidence type not recognized.");
            }
        }
    }

    public void endUpdate() {
        updateDepth.decrementAndGet();
    }

    @Override
    public Double get(Variable variable) {
        return get(variable, null);
    }

    /**
     * A temporal variable needs a time and a non-temporal one must not have one; checkTime
     * enforces this before any state is read.
     */
    @Override
    public Double get(Variable variable, Integer time) {
        checkVariable(variable);
        checkTime(variable, time);

        VariableQueryState queryState = variableStates[variable.getIndex()];

        // Non-temporal path: only HARD evidence yields a value, so soft evidence and no evidence
        // both return null.
        if (time == null) {
            variable.getIndex();
            double value;
            if (queryState.evidenceType == EvidenceType.HARD) {
                value = queryState.cachedScalar;
                return value;
            }
            return null;
        } else {
            // Temporal path: reads the hard value of that slice from variableInfo, or null when
            // the slice has none.
            return queryState.variableInfo.getHard(time);
        }
    }

    public Double get(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with one variable");
        }
        return get(node.getVariables().get(0), time);
    }

    /**
     * Bulk read of hard values for count consecutive time slices starting at startTime into
     * destination from destinationStart; only temporal variables are accepted.
     */
    public void get(Variable variable, Double[] destination, int destinationStart, int startTime, int count) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }
        if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
            throw new IllegalArgumentException("Method can only be called for temporal nodes/variables.");
        }
        variableStates[variable.getIndex()].variableInfo.copyHardRange(destination, destinationStart, startTime, count);
    }

    public void get(Node node, Double[] destination, int destinationStart, int startTime, int count) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        get(node.getVariables().get(0), destination, destinationStart, startTime, count);
    }

    public Double get(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        return get(node.getVariables().get(0));
    }

    /**
     * Returns the variable's overall type; for a temporal variable this is TEMPORAL or NONE, not
     * the type of a single slice.
     */
    public EvidenceType getEvidenceType(Variable variable) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }
        VariableQueryState queryState = variableStates[variable.getIndex()];
        return queryState.evidenceType;
    }

    public EvidenceType getEvidenceType(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with a single variable.  See overloads.");
        }
        return getEvidenceType(node.getVariables().get(0));
    }

    public EvidenceType getEvidenceType(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with a single variable.  See overloads.");
        }
        return getEvidenceType(node.getVariables().get(0), time);
    }

    /**
     * With a time, the type of that one slice is returned after the time is validated against the
     * node and license limits.
     */
    public EvidenceType getEvidenceType(Variable variable, Integer time) {
        checkVariable(variable);

        if (time == null) {
            return getEvidenceType(variable);
        } else {
            checkTime(variable, time);
            VariableQueryState queryState = variableStates[variable.getIndex()];
            return queryState.variableInfo.getType(time);
        }
    }

    /**
     * Non-temporal variables have no time axis, so null is returned instead of a slice index.
     */
    @Override
    public Integer getMaxTime(Variable variable) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }
        if (variable.getNode() == null) {
            throw new IllegalArgumentException("variable does not belong to a node.");
        }
        if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
            return null;
        }
        VariableQueryState queryState = variableStates[variable.getIndex()];
        // The last slice index holding evidence, as reported by variableInfo.
        return queryState.variableInfo.getLastIndex();
    }

    /**
     * Scans every network variable and keeps the largest last slice; for example last slices 3 and
     * 7 give 7, and null results from non-temporal variables are skipped, so null means no
     * temporal evidence at all.
     */
    public Integer getMaxTime() {
        Integer max = null;

        NetworkVariableCollection variables = network.getVariables();

        for (int i = 0; i < variables.size(); i++) {
            Variable variable = variables.get(i);
            Integer value = getMaxTime(variable);
            if (value != null) {
                if (max == null) {
                    max = value;
                } else {
                    max = Math.max(max, value);
                }
            }
        }
        return max;
    }

    public Integer getState(Variable variable) {
        return getState(variable, null);
    }

    public Integer getState(Variable variable, Integer time) {
        checkVariable(variable);
        checkTime(variable, time);

        if (variable.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("variable is not discrete.");
        }

        VariableQueryState queryState = variableStates[variable.getIndex()];

        // Hard evidence on a discrete variable is stored as a double state index, so it is
        // converted back to int; soft or missing evidence gives null.
        if (time == null) {
            if (queryState.evidenceType != EvidenceType.HARD) {
                return null;
            }
            // For example, a stored 2.0 returns state 2.
            return (int)queryState.cachedScalar.doubleValue();
        } else {
            Double temp;
            if ((temp = queryState.variableInfo.getHard(time)) != null) {
                return (int)temp.doubleValue();
            } else {
                return null;
            }
        }
    }

    public Integer getState(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        return getState(node.getVariables().get(0));
    }

    public Integer getState(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        return getState(node.getVariables().get(0), time);
    }

    public void getStates(Variable variable, double[] buffer) {
        getStates(variable, buffer, null);
    }

    public void getStates(Node node, double[] buffer) {
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        getStates(node.getVariables().get(0), buffer);
    }

    /**
     * The table must cover a single variable; its sorted entry supplies both the variable and the
     * time, and the table size sets the buffer length.
     */
    public void getStates(Table table) {
        if (table.getSortedVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable table");
        }
        // Fills a temporary array, then copies it into the table in one step.
        double[] evidence = new double[table.size()];
        getStates(table.getSortedVariables().get(0).getVariable(), evidence, table.getSortedVariables().get(0).getTime());
        table.copyFrom(evidence);
    }

    public void getStates(Node node, double[] buffer, Integer time) {
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        getStates(node.getVariables().get(0), buffer, time);
    }

    /**
     * Writes one likelihood per state into buffer, which must have at least the variable's state
     * count.
     */
    public void getStates(Variable variable, double[] buffer, Integer time) {
        checkVariable(variable);
        checkTime(variable, time);

        if (buffer == null) {
            throw new NullPointerException("buffer");
        }
        if (variable.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("variable is not discrete");
        }

        VariableQueryState queryState = variableStates[variable.getIndex()];

        // Temporal variables delegate to variableInfo for the requested slice.
        if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {

            queryState.variableInfo.fillStates(buffer, time);

        } else {
            EvidenceType evidenceType = queryState.evidenceType;
            // Soft evidence is copied as stored, for example [0.2, 0.8].
            if (evidenceType == EvidenceType.SOFT) {
                System.arraycopy(queryState.values, 0, buffer, 0, variable.getStates().size());
            } else if (evidenceType == EvidenceType.HARD) {
                // Hard evidence becomes a one-hot vector; with three states and state 1 the buffer
                // becomes [0, 1, 0].
                int state = (int)queryState.cachedScalar.doubleValue();
                int length = variable.getStates().size();
                for (int i = 0; i < length; i++) {
                    buffer[i] = i == state ? 1.0 : 0.0;
                }
            } else {
                // No evidence is written as all ones, the same vector that setStates treats as
                // clearing evidence.
                int length = variable.getStates().size();
                for (int i = 0; i < length; i++) {
                    buffer[i] = 1.0;
                }
            }
        }
    }

    /**
     * Gets the variables that have evidence set.
     *
     * @param buffer the array to copy variables into - must be at least the same length as {@link #size()}.
     */
    public void getVariables(Variable[] buffer) {
        // The buffer must hold at least size() entries; longer buffers keep their trailing entries
        // untouched.
        if (buffer.length < setIndices.count) {
            throw new IllegalArgumentException("buffer must have length of at least count.");
        }
        int id = 0;
        // Walks the list from head through getPrevious, mapping each stored index back to the
        // network's variable at that position.
        for (IntrusiveListNode node = setIndices.head; node != null; node = node.getPrevious()) {
            int index = (Integer) node.value;
            Variable variable = network.getVariables().get(index);

            buffer[id++] = variable;
        }
    }

    /**
     * The XML read runs between beginUpdate and endUpdate, and finally guarantees the depth is
     * lowered even if parsing throws.
     */
    public void load(InputStream input) throws XMLStreamException {
        try {
            beginUpdate();

            InferenceHelper.readEvidenceXml(this, input);
        } finally {
            endUpdate();
        }
    }

    public void load(String fileName) throws IOException, XMLStreamException {
        InputStream stream = null;
        try {
            // The stream is opened here and closed in finally whether or not loading succeeds.
            stream = new BufferedInputStream(new FileInputStream(fileName));

            load(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Writes this evidence as XML through InferenceHelper; the caller keeps ownership of the
     * stream.
     */
    public void save(OutputStream output) throws XMLStreamException {
        if (output == null) {
            throw new NullPointerException("output");
        }

        InferenceHelper.writeEvidenceXml(this, output);
    }

    public void save(String fileName) throws IOException, XMLStreamException {
        OutputStream stream = null;
        try {
            // The file stream is closed in finally, which also flushes the buffered output.
            stream = new BufferedOutputStream(new FileOutputStream(fileName));
            save(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Bulk write of hard values into count slices from startTime; afterwards the overall type and
     * index membership are derived from how many slices hold evidence.
     */
    public void set(Variable variable, Double[] source, int sourceStart, int startTime, int count) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }
        if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
            throw new IllegalArgumentException("Method can only be called for temporal nodes/variables.");
        }

        VariableQueryState queryState = variableStates[variable.getIndex()];

        queryState.variableInfo.setHardRange(source, sourceStart, startTime, count);
        // Any remaining slice makes the variable TEMPORAL; none makes it NONE, for example when
        // every written value cleared its slice.
        queryState.evidenceType = queryState.variableInfo.getEvidenceCount() > 0 ? EvidenceType.TEMPORAL : EvidenceType.NONE;

        // Keeps setIndices membership consistent with the slice count just computed.
        updateIndex(variable.getIndex(), queryState.variableInfo.getEvidenceCount() > 0);
    }

    public void set(Node node, Double[] source, int sourceStart, int startTime, int count) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        set(node.getVariables().get(0), source, sourceStart, startTime, count);
    }

    public void set(Variable variable, Double value) {
        set(variable, value, null);
    }

    public void set(Node node, Double value, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with a single variable.");
        }
        set(node.getVariables().get(0), value, time);
    }

    /**
     * Sets hard evidence; the checks run first, so an invalid time or value throws before any
     * state changes.
     */
    public void set(Variable variable, Double value, Integer time) {
        checkVariable(variable);
        checkTime(variable, time);
        checkValue(variable, value);

        VariableQueryState queryState = variableStates[variable.getIndex()];

        // The non-temporal path stores the value as cachedScalar; a null value clears the
        // variable.
        if (time == null) {
            if (value == null) {

                clear(variable);

            } else {

                // A variable not yet in the index is added; one already there has its previous
                // hard or soft evidence replaced.
                IntrusiveListNode index = queryState.indexList;
                if (index.list == null) {
                    if (time != null) {
                        throw new UnsupportedOperationException();
                    }
                    queryState.cachedScalar = value;
                    setIndices.addFirst(index);
                } else {
                    if (time != null) {
                        throw new UnsupportedOperationException();
                    }
                    queryState.cachedScalar = value;
                    // Dropping the soft array makes sure getStates no longer returns old soft
                    // likelihoods once the type is HARD.
                    queryState.values = null;
                }
                queryState.evidenceType = EvidenceType.HARD;
            }
        } else {

            // The temporal path stores the value in that time slice, leaving other slices
            // untouched.
            queryState.variableInfo.setHard(time, value);

            // The overall type is recomputed from the slice count, so a write that left no slices
            // moves the variable to NONE and out of the index.
            EvidenceType evidenceType = queryState.variableInfo.getEvidenceCount() > 0 ? EvidenceType.TEMPORAL : EvidenceType.NONE;
            queryState.evidenceType = evidenceType;

            updateIndex(variable.getIndex(), evidenceType != EvidenceType.NONE);
        }
    }

    public void set(Node node, Double value) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        set(node.getVariables().get(0), value);
    }

    /**
     * A state index is stored as its double value, so state 2 becomes hard evidence 2.0; null
     * clears.
     */
    public void setState(Variable variable, Integer state) {
        set(variable, state == null ? null : (double)state);
    }

    public void setState(Variable variable, Integer state, Integer time) {
        set(variable, state == null ? null : (double)state, time);
    }

    /**
     * Uses the State's own variable and index, so the State must belong to a variable.
     */
    public void setState(State state) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        if (state.getVariable() == null) {
            throw new IllegalArgumentException("state does not belong to a variable");
        }
        setState(state.getVariable(), state.getIndex());
    }

    public void setState(State state, Integer time) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        if (state.getVariable() == null) {
            throw new IllegalArgumentException("state does not belong to a variable");
        }
        setState(state.getVariable(), state.getIndex(), time);
    }

    public void setState(Node node, Integer state) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        setState(node.getVariables().get(0), state);
    }

    public void setState(Node node, Integer state, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        setState(node.getVariables().get(0), state, time);
    }

    public void setStates(Variable variable, double[] values) {
        setStates(variable, values, null);
    }

    public void setStates(Node node, double[] values) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        setStates(node.getVariables().get(0), values);
    }

    public void setStates(Node node, double[] values, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        setStates(node.getVariables().get(0), values, time);
    }

    /**
     * Sets soft evidence as one non-negative likelihood per state; special patterns are stored in
     * simpler forms.
     */
    public void setStates(Variable variable, double[] values, Integer time) {
        checkVariable(variable);
        checkTime(variable, time);

        if (variable.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("variable is not discrete.");
        }

        VariableQueryState queryState = variableStates[variable.getIndex()];

        // A null array clears the variable, or only that slice when a time is given.
        if (values != null) {
            if (values.length != variable.getStates().size()) {
                throw new IllegalArgumentException("values length must match variable state count.");
            }
            // all1 tracks whether every entry is exactly 1.0; singleOne tracks whether at most one
            // entry is non-zero, with fixedState holding the first non-zero index.
            boolean all1 = true;
            boolean singleOne = true;

            Integer fixedState = null;

            // For example [0, 1, 0] leaves all1 false, singleOne true and fixedState 1, while
            // [0.2, 0.8] sets singleOne false.
            for (int i = 0; i < values.length; i++) {
                double nextValue = values[i];
                if (nextValue < 0.0) {
                    throw new IllegalArgumentException("Soft evidence cannot be negative.");
                }
                if (nextValue != 1.0) {
                    all1 = false;
                }

                if (nextValue != 0.0) {
                    if (fixedState == null) {
                        fixedState = i;
                    } else {
                        singleOne = false;
                    }
                }
            }

            // An all-zero vector rules out every state and is rejected; negative entries were
            // already rejected inside the loop.
            if (fixedState == null) {
                throw new IllegalArgumentException("Soft evidence cannot contain all zeros.");
            } else if (all1) {
                // All ones favours no state, so it is treated as clearing the evidence.
                setState(variable, null, time);
            } else if (singleOne && values[fixedState] == 1.0) {
                setState(variable, fixedState, time);
            } else {
                // Genuine soft evidence: temporal variables store it in the slice, others keep
                // their own copy so later changes to the caller's array have no effect.
                IntrusiveListNode index = queryState.indexList;
                if (index.list == null) {
                    if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                        queryState.variableInfo.setSoft(values, time);
                    } else {
                        queryState.values = new double[values.length];
                        System.arraycopy(values, 0, queryState.values, 0, values.length);
                    }
                    setIndices.addFirst(index);
                } else {

                    if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                        queryState.variableInfo.setSoft(values, time);
                    } else {
                        queryState.cachedScalar = null;
                        // An existing array is reused when it is long enough; cachedScalar is
                        // cleared so no old hard value remains alongside the soft values.
                        if (queryState.values == null || queryState.values.length < values.length) {
                            queryState.values = new double[values.length];
                        }
                        System.arraycopy(values, 0, queryState.values, 0, values.length);
                    }
                }

                // Non-temporal variables become SOFT, while temporal ones keep the overall
                // TEMPORAL type with the slice itself holding the soft values.
                if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
                    queryState.evidenceType = EvidenceType.SOFT;
                } else {
                    queryState.evidenceType = EvidenceType.TEMPORAL;
                }
            }
        } else {
            clear(variable, time);
        }
    }

    /**
     * Checks that the value is valid. Throws an exception if it is not.
     *
     * @param value the value to check.
     */
    static void checkValue(Variable variable, Double value) {

        // Null means clear and is always accepted.
        if (value == null) {
            // always allowed (sets to null)
            return;
        } else {
            if (Double.isNaN(value)) {
                throw new IllegalArgumentException(String.format("Evidence cannot be set to NaN on variable [%s].", variable.getName()));
            }
            // Discrete values are state indices and must lie in [0, state count); with three
            // states 2.0 passes and 3.0 throws.
            if (variable.getValueType() == VariableValueType.DISCRETE) {
                if (value < 0 || value >= variable.getStates().size()) {
                    throw new IllegalArgumentException(String.format("Evidence value [%f] is invalid for discrete variable [%s].", value, variable.getName()));
                }
            }
        }
    }

    /**
     * Remaps stored evidence after a state was inserted into or removed from a discrete variable;
     * clearing or replacing states drops its evidence instead.
     */
    final void onStateCountChange(Variable variable, int stateIndex, CollectionAction action, boolean enabled) {
        if (!enabled) {
            return;
        }

        // Only discrete variables have states to shift, so a change on any other value type
        // throws.
        if (variable.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalStateException("State count change on continuous variable not allowed");
        }
        EvidenceType evidenceType = getEvidenceType(variable);
        if (evidenceType == EvidenceType.NONE) {
            return;
        }
        // Clear or replace leaves no stable state index to remap, so the variable's evidence is
        // dropped.
        if (action == CollectionAction.CLEAR || action == CollectionAction.REPLACE) {
            // clear this variable
            clear(variable);
        } else {
            if (evidenceType == EvidenceType.HARD) {
                adjustHardState(variable, stateIndex, action, null);
            } else if (evidenceType == EvidenceType.SOFT) {
                adjustSoftStates(variable, stateIndex, action, null);
            } else if (evidenceType == EvidenceType.TEMPORAL) {
                // Temporal evidence is remapped slice by slice from 0 to the last slice, with hard
                // and soft slices each adjusted in place.
                Integer maxTime = getMaxTime(variable);
                if (maxTime != null) {
                    for (int i = 0; i <= maxTime; i++) {
                        EvidenceType tempEvidenceType = getEvidenceType(variable, i);
                        if (tempEvidenceType == EvidenceType.HARD) {
                            adjustHardState(variable, stateIndex, action, i);
                        } else if (tempEvidenceType == EvidenceType.SOFT) {
                            adjustSoftStates(variable, stateIndex, action, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps variableStates aligned with the network's variable list after a variable is inserted,
     * removed, replaced or the list is cleared.
     */
    final void onVariablesChanged(int index, Variable variable, CollectionAction action, boolean enabled) {
        if (!enabled) {
            return;
        }

        // The count is read after the change, so INSERT sees the larger count and REMOVE the
        // smaller one.
        variableCount = network.getVariables().size();

        switch (action) {
            case INSERT:

                // Capacity doubles when needed and starts at 4 when empty; with 4 slots and a
                // fifth variable the array grows to 8.
                if (variableStates.length < variableCount) {
                    int newLength = variableStates.length == 0 ? 4 : variableStates.length << 1;
                    VariableQueryState[] vsTemp = new VariableQueryState[newLength];
                    System.arraycopy(variableStates, 0, vsTemp, 0, variableStates.length);
                    variableStates = vsTemp;
                }

                // Shifts entries at or above index up by one and renumbers their list nodes;
                // inserting at 1 with 5 variables moves slots 3, 2 and 1 into 4, 3 and 2.
                for (int i = variableCount - 1; i > index; i--) {
                    variableStates[i] = variableStates[i - 1];
                    variableStates[i].indexList.value = i;
                }

                VariableQueryState queryState = new VariableQueryState(variable);
                variableStates[index] = queryState;
                // The new state's list node must carry the index it occupies, otherwise
                // getVariables and copyFrom would map it to the wrong variable.
                if (queryState.indexList.value.intValue() != index) {
                    throw new IllegalStateException("Index mismatch");
                }
                break;

            case REMOVE:
                // The removed variable's evidence leaves the index before its slot is overwritten.
                clearIndex(index, true);

                // variableCount is already reduced, so the loop runs up to it inclusive; with 5
                // variables and index 1 removed, slots 2 to 4 move to 1 to 3.
                for (int i = index + 1; i <= variableCount; i++) {
                    variableStates[i - 1] = variableStates[i];
                    variableStates[i - 1].indexList.value = i - 1;
                }

                // The old last slot, now a duplicate, is set to null.
                variableStates[variableCount] = null;
                break;

            case REPLACE:
                // A replaced variable starts with no evidence in a fresh state.
                clearIndex(index, true);
                variableStates[index] = new VariableQueryState(variable);
                break;

            case CLEAR:
                clear();
                break;
        }
    }

    /**
     * Enforces that times are given exactly for temporal nodes and, under the Express license,
     * caps time + 1.
     */
    private static void checkTime(Variable variable, Integer time) {

        Node node = variable.getNode();

        if (time != null) {
            if (node.getTemporalType() != TemporalType.TEMPORAL) {
                throw new IllegalArgumentException("Only temporal nodes/variables can have associated times.");
            }

            // The slice count is time + 1, since times start at 0.
            double numCases = time + 1;
            int limitKind = 2;

            // Express edition limits
            if (License.getIsExpress()) {
                // ExpressLimits.switchMap picks which of the two caps applies to limitKind; time
                // 199 gives 200, which passes either cap, while time 200 fails the 200 cap.
                switch (ExpressLimits.switchMap[limitKind - 1]) {
                    case 1:
                        if (numCases > 2000.0) {
                            throw new IllegalStateException(String.format("The Express edition limits the number of cases to %d.", 2000));
                        }
                        break;
                    case 2:
                        if (numCases > 200.0) {
                            throw new IllegalStateException(String.format("The Express edition limits individual sequence lengths to %d.", 200));
                        }
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }

        } else {
            // A temporal node read or written without a time throws, so every temporal access
            // names a slice.
            if (node.getTemporalType() == TemporalType.TEMPORAL) {
                throw new IllegalArgumentException("Temporal nodes/variables must have associated times.");
            }
        }
    }

    /**
     * Shifts a hard state index to follow an inserted or removed state; the variable already has
     * its new state count when this runs.
     */
    private void adjustHardState(Variable variable, int adjustedIndex, CollectionAction action, Integer time) {
        if ((variable.getValueType() == VariableValueType.CONTINUOUS)) {
            return;
        }

        Integer value;
        if ((value = getState(variable, time)) != null) {
            switch (action) {
                case INSERT:
                    // Inserting at or below the current state moves it up; state 2 with an insert
                    // at 1 becomes 3, and an insert at 3 leaves it alone.
                    if (adjustedIndex <= value) {
                        setState(variable, value + 1, time);
                    }
                    break;

                // Removing the chosen state clears the evidence; removing a lower one moves it
                // down, so state 2 with index 0 removed becomes 1.
                case REMOVE:
                    if (adjustedIndex == value) {
                        clear(variable, time);
                    } else if (adjustedIndex < value) {
                        setState(variable, value - 1, time);
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds a soft likelihood vector after a state change, reading the stored vector at its old
     * length.
     */
    private void adjustSoftStates(Variable variable, int adjustedIndex, CollectionAction action, Integer time) {
        if ((variable.getValueType() == VariableValueType.CONTINUOUS)) {
            return;
        }

        VariableQueryState queryState = variableStates[variable.getIndex()];

        // The state list has already grown, so the stored vector has one entry fewer than the
        // variable now has.
        if (action == CollectionAction.INSERT) {

            // Temporal soft values come from the slice's row; non-temporal ones from the stored
            // array.
            double[] original = new double[variable.getStates().size() - 1];
            if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                System.arraycopy(queryState.variableInfo.getSoftValues()[time], 0, original, 0, variable.getStates().size() - 1);
            } else {
                System.arraycopy(queryState.values, 0, original, 0, variable.getStates().size() - 1);
            }

            // A 0 is placed at the inserted position; [0.2, 0.8] with an insert at 1 becomes [0.2,
            // 0, 0.8].
            double[] mod = new double[original.length + 1];
            int index = 0;
            boolean non0 = false;
            for (int i = 0; i < mod.length; i++) {
                if (i != adjustedIndex) {
                    double next = original[index++];
                    mod[i] = next;
                    if (next != 0.0) {
                        non0 = true;
                    }
                }
            }
            // With no non-zero entry the result would be rejected by setStates, so the evidence is
            // cleared instead.
            if (!non0) {
                clear(variable, time);
            } else {
                setStates(variable, mod, time);
            }

        } else if (action == CollectionAction.REMOVE) {

            // The state list has already shrunk, so the stored vector is one entry longer than the
            // current state count.
            double[] original = new double[variable.getStates().size() + 1];
            if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                System.arraycopy(queryState.variableInfo.getSoftValues()[time], 0, original, 0, variable.getStates().size() + 1);
            } else {
                System.arraycopy(queryState.values, 0, original, 0, variable.getStates().size() + 1);
            }

            // The entry at the removed index is dropped; [0.2, 0.3, 0.5] with index 0 removed
            // becomes [0.3, 0.5].
            double[] mod = new double[original.length - 1];
            int index = 0;
            boolean non0 = false;
            for (int i = 0; i < original.length; i++) {
                if (i != adjustedIndex) {
                    double next = original[i];
                    mod[index++] = next;
                    if (next != 0.0) {
                        non0 = true;
                    }
                }
            }

            // Passing through setStates may turn the result into hard evidence or clear it; [1, 0,
            // 0.5] with index 2 removed becomes [1, 0], hard state 0.
            if (non0) {
                setStates(variable, mod, time);
            } else {
                clear(variable, time);
            }
        }

    }

    /**
     * Removes all of one variable's evidence: hard value, soft array, every time slice and the
     * index entry.
     */
    private void clearIndex(int index, boolean enabled) {
        VariableQueryState queryState = variableStates[index];
        IntrusiveListNode indexNode = queryState.indexList;
        // A variable not in the index has no evidence, so nothing is reset.
        if (indexNode.list != null) {
            setIndices.remove(queryState.indexList);
            queryState.cachedScalar = null;
            queryState.values = null;

            if (queryState.variableInfo != null) {
                queryState.variableInfo.clear();
            }
            queryState.evidenceType = EvidenceType.NONE;
        }
    }

    /**
     * Drops all evidence by emptying the index and resetting every tracked slot; the weight is
     * reset even when no evidence exists.
     */
    private void resetAll(boolean enabled) {
        weight.setWeight(1.0);
        // An empty index means no slot holds evidence, so the per-slot pass is skipped.
        if (size() == 0) {
            return;
        }

        // The previous node is captured before detaching, because detach severs the link used to
        // walk on.
        IntrusiveListNode node = setIndices.head;
        while (node != null) {
            IntrusiveListNode current = node;
            node = node.getPrevious();
            current.detach();
        }
        // After every node is detached the list header is reset so the count matches.
        setIndices.head = null;
        setIndices.count = 0;

        // Every slot up to variableCount is reset, including those that were not in the list.
        for (int i = 0; i < variableCount; i++) {
            VariableQueryState queryState = variableStates[i];
            queryState.cachedScalar = null;
            queryState.values = null;

            if (queryState.variableInfo != null) {
                queryState.variableInfo.clear();
            }
            queryState.evidenceType = EvidenceType.NONE;
        }
    }

    /**
     * Copies another instance's internal state slot by slot, which relies on both sharing the same
     * variable indexing; this instance must hold no evidence beforehand.
     */
    private void copyFrom(DefaultEvidence evidence) {
        weight.setLogWeight(evidence.getLogWeight());

        // Only variables listed in the source are visited, since the others have nothing to copy.
        for (IntrusiveListNode node = evidence.setIndices.head; node != null; node = node.getPrevious()) {
            int index = (Integer) node.value;
            VariableQueryState destQueryState = variableStates[index];
            VariableQueryState srcQueryState = evidence.variableStates[index];

            destQueryState.evidenceType = srcQueryState.evidenceType;
            // The scalar is shared, while the soft array is duplicated below so the two instances
            // never write into the same array.
            destQueryState.cachedScalar = srcQueryState.cachedScalar;

            if (srcQueryState.values != null) {
                double[] values = new double[srcQueryState.values.length];
                System.arraycopy(srcQueryState.values, 0, values, 0, srcQueryState.values.length);
                destQueryState.values = values;
            }

            // The slice data is taken through variableInfo.copy(), and the slot is then listed as
            // holding evidence.
            destQueryState.variableInfo = srcQueryState.variableInfo.copy();

            setIndices.addFirst(destQueryState.indexList);
        }
    }

    /**
     * Copies one variable through the Evidence interface, choosing the setter by the source's
     * overall type.
     */
    private void copyVariable(Evidence evidence, Variable variable, boolean enabled) {
        EvidenceType type = evidence.getEvidenceType(variable);
        if (type == EvidenceType.HARD) {
            set(variable, evidence.get(variable));
        } else if (type == EvidenceType.SOFT) {
            double[] states = new double[variable.getStates().size()];
            evidence.getStates(variable, states);
            setStates(variable, states);
        } else if (type == EvidenceType.TEMPORAL) {
            Integer maxTime = evidence.getMaxTime(variable);
            // The last slice index plus one gives the slice count; last slice 4 reads slices 0 to
            // 4, and a null maxTime gives none.
            int maxTimeSliceCount = maxTime == null ? 0: maxTime + 1;
            Double[] values = new Double[maxTimeSliceCount];
            evidence.get(variable, values, 0, 0, values.length);
            set(variable, values, 0, 0, values.length);
        } else if (type == EvidenceType.NONE) {
            // Variables without evidence in the source are left without evidence here too.
            clear(variable);
        } else {
            throw new UnsupportedOperationException("Evidence type not recognized.");
        }
    }

    /**
     * Binds to the network and builds one empty state per variable in network order.
     */
    private void initialize(Network network) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        // Count and network are set before the monitor is created and the array is built from
        // them.
        variableCount = network.getVariables().size();
        this.network = network;

        // An EvidenceMonitor is built with the network and this instance; the reference is not
        // kept here.
        new EvidenceMonitor(network, this);

        // Slot i holds the state for the network's i-th variable, matching Variable.getIndex()
        // lookups.
        variableStates = new VariableQueryState[variableCount];
        for (int i = 0; i < variableCount; i++) {
            variableStates[i] = new VariableQueryState(network.getVariables().get(i));
        }
    }

    /**
     * Adds or removes the variable's node so its membership matches has; calling it again with the
     * same value changes nothing.
     */
    private void updateIndex(int index, boolean has) {
        VariableQueryState queryState = variableStates[index];
        if (has) {
            if (queryState.indexList.list == null) {
                setIndices.addFirst(queryState.indexList);
            }
        } else {
            if (queryState.indexList.list != null) {
                setIndices.remove(queryState.indexList);
            }
        }
    }

    /**
     * Rejects null variables and variables whose node is missing or belongs to another network
     * object, compared by reference.
     */
    private void checkVariable(Variable variable) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }

        Node node = variable.getNode();
        if (node == null || node.getNetwork() != network) {
            throw new IllegalArgumentException("variable does not belong to the correct network.");
        }
    }
}
