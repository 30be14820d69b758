package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table of values over discrete variable contexts, such as a conditional probability table.
 * Entries are stored row-major over the sorted contexts, the last changing fastest, so the entry
 * for states s_i lies at the sum of s_i * stateRepeat(i).
 */
public final class Table extends Distribution {

    /** Receives the entries of a table that are not zero. */
    public interface NonZeroValues {
        void value(int index, double value);
    }

    private VariableContextCollection sortedVariables;
    private final int[] stateCounts;
    private final int[] strides;
    private final double[] values;

    public Table(List<VariableContext> contexts) {
        this(contexts.toArray(new VariableContext[contexts.size()]), contexts.size());
    }

    /** A table over contexts, each made a head or a tail as headTail says. */
    public Table(List<VariableContext> contexts, HeadTail headTail) {
        this(withHeadTail(contexts, headTail), contexts.size());
    }

    /** A table over the first count contexts. */
    public Table(VariableContext[] contexts, int count) {
        this(sort(contexts, count), (double[]) null);
    }

    public Table(Variable variable) {
        this(variable, null);
    }

    public Table(Variable variable, Integer time) {
        this(new VariableContext[] {new VariableContext(variable, time, HeadTail.HEAD)}, 1);
    }

    private Table(VariableContextCollection sorted, double[] values) {
        this.sortedVariables = sorted;
        int n = sorted.size();
        this.stateCounts = new int[n];
        this.strides = new int[n];
        int size = 1;
        for (int i = n - 1; i >= 0; i--) {
            stateCounts[i] = sorted.get(i).getVariable().getStates().size();
            strides[i] = size;
            size *= stateCounts[i];
        }
        this.values = values == null ? new double[size] : values;
    }

    static VariableContext[] withHeadTail(List<VariableContext> contexts, HeadTail headTail) {
        VariableContext[] result = new VariableContext[contexts.size()];
        for (int i = 0; i < result.length; i++) {
            VariableContext c = contexts.get(i);
            result[i] = new VariableContext(c.getVariable(), c.getTime(), headTail);
        }
        return result;
    }

    /** Copies and sorts the first count contexts, refusing a variable that appears twice at one time. */
    static VariableContextCollection sort(VariableContext[] contexts, int count) {
        VariableContext[] sorted = Arrays.copyOf(contexts, count);
        NetworkSerializer.sortContexts(sorted);
        for (int i = 1; i < count; i++) {
            if (sorted[i].matches(sorted[i - 1].getVariable(), sorted[i - 1].getTime())) {
                throw new IllegalArgumentException("Duplicate variable detected");
            }
        }
        return new VariableContextCollection(sorted, false);
    }

    @Override
    public Table getTable() {
        return this;
    }

    @Override
    public VariableContextCollection getSortedVariables() {
        return sortedVariables;
    }

    /** The number of entries: the product of the state counts, 1 for no variables. */
    public int size() {
        return values.length;
    }

    /** The number of states of sorted variable i. */
    public int stateCount(int i) {
        return stateCounts[i];
    }

    /** The distance between entries that differ by one state of sorted variable i. */
    public int stateRepeat(int i) {
        return strides[i];
    }

    public double get(int index) {
        return values[index];
    }

    /** The entry at the given states; each context must name a variable of the table at its time. */
    public double get(StateContext[] states) {
        int index = 0;
        for (StateContext s : states) {
            int i = sortedVariables.indexOf(s.getState().getVariable(), s.getTime());
            if (i < 0) {
                throw new IllegalArgumentException("The state's variable is not in the table.");
            }
            index += strides[i] * s.getState().getIndex();
        }
        return values[index];
    }

    public void set(int index, double value) {
        checkWritable();
        values[index] = value;
    }

    public void setAll(double value) {
        checkWritable();
        Arrays.fill(values, value);
    }

    /** Adds value to every entry. */
    public void addAll(double value) {
        checkWritable();
        for (int i = 0; i < values.length; i++) {
            values[i] += value;
        }
    }

    /** Adds the entries of a table of the same layout. */
    public void add(Table other) {
        checkWritable();
        checkSameSize(other.values.length);
        for (int i = 0; i < values.length; i++) {
            values[i] += other.values[i];
        }
    }

    public void copyFrom(double[] source) {
        checkWritable();
        checkSameSize(source.length);
        System.arraycopy(source, 0, values, 0, values.length);
    }

    /** Copies the entries into a table of the same layout. */
    public void copyTo(Table target) {
        target.copyFrom(values);
    }

    private void checkSameSize(int size) {
        if (size != values.length) {
            throw new IllegalArgumentException("The tables differ in size.");
        }
    }

    public double sum() {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        return sum;
    }

    /** An entry of a table: its index and value. */
    public static final class Entry {
        private final int index;
        private final double value;

        Entry(int index, double value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public double getValue() {
            return value;
        }
    }

    /** The largest entry, the first of equal ones. */
    public Entry getMaxValue() {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        return new Entry(best, values[best]);
    }

    public void nonZero(NonZeroValues action) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0) {
                action.value(i, values[i]);
            }
        }
    }

    /** Scales the entries to sum to 1; false, with nothing changed, when they sum to 0. */
    public boolean normalize() {
        checkWritable();
        double sum = sum();
        if (sum == 0 || Double.isNaN(sum)) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] /= sum;
        }
        return true;
    }

    /**
     * With conditional set, scales the entries of each combination of the tail states to sum to
     * 1, leaving a combination that sums to 0 as it is and returning false; otherwise as
     * {@link #normalize()}.
     */
    public boolean normalize(boolean conditional) {
        if (!conditional) {
            return normalize();
        }
        checkWritable();
        List<VariableContext> tails = new ArrayList<VariableContext>();
        for (VariableContext c : sortedVariables) {
            if (c.isTail()) {
                tails.add(c);
            }
        }
        Table sums = new Table(tails);
        int[] map = indexMap(sums);
        for (int i = 0; i < values.length; i++) {
            sums.values[map[i]] += values[i];
        }
        boolean ok = true;
        for (int i = 0; i < values.length; i++) {
            double sum = sums.values[map[i]];
            if (sum == 0) {
                ok = false;
            } else {
                values[i] /= sum;
            }
        }
        return ok;
    }

    /**
     * For each entry of this table, the index of the entry of other at the same states of the
     * variables they share. Every variable of other must be in this table.
     */
    int[] indexMap(Table other) {
        int n = sortedVariables.size();
        int[] otherStrides = new int[n];
        int matched = 0;
        for (int i = 0; i < n; i++) {
            VariableContext c = sortedVariables.get(i);
            int j = other.sortedVariables.indexOf(c.getVariable(), c.getTime());
            if (j >= 0) {
                otherStrides[i] = other.strides[j];
                matched++;
            }
        }
        if (matched != other.sortedVariables.size()) {
            throw new IllegalArgumentException("The variables of one table are not all in the other.");
        }
        int[] map = new int[values.length];
        int[] states = new int[n];
        int index = 0;
        for (int k = 0; k < values.length; k++) {
            map[k] = index;
            for (int i = n - 1; i >= 0; i--) {
                index += otherStrides[i];
                if (++states[i] < stateCounts[i]) {
                    break;
                }
                index -= otherStrides[i] * stateCounts[i];
                states[i] = 0;
            }
        }
        return map;
    }

    /** Multiplies each entry by the entry of other at the same states; other's variables must all be here. */
    public void multiplyInPlace(Table other) {
        multiplyInPlace(other, false);
    }

    /**
     * As {@link #multiplyInPlace(Table)}, or, with assign set, sets each entry to the entry of
     * other. A variable that is a head in other becomes a head here.
     */
    public void multiplyInPlace(Table other, boolean assign) {
        checkWritable();
        int[] map = indexMap(other);
        for (int i = 0; i < values.length; i++) {
            values[i] = assign ? other.values[map[i]] : values[i] * other.values[map[i]];
        }
        setHeadTail(other.sortedVariables, false);
    }

    /** Divides each entry by the entry of other at the same states, taking 0 where that is 0. */
    public void divideInPlace(Table other) {
        checkWritable();
        int[] map = indexMap(other);
        for (int i = 0; i < values.length; i++) {
            double d = other.values[map[i]];
            values[i] = d == 0 ? 0 : values[i] / d;
        }
    }

    /**
     * Fills this table with the discrete part of source summed (SUM) or maximized (MAX) over the
     * variables this table lacks; each variable takes its head or tail role from source.
     */
    @Override
    public void marginalize(Distribution source, PropagationMethod method) {
        checkWritable();
        Table from = source.getTable();
        if (from == this) {
            return;
        }
        int[] map = from.indexMap(this);
        boolean max = method == PropagationMethod.MAX;
        Arrays.fill(values, max ? Double.NEGATIVE_INFINITY : 0);
        for (int k = 0; k < map.length; k++) {
            // Maximizing over a Gaussian's heads leaves each row's density at its mode.
            double v = max && source instanceof CLGaussian ? from.values[k] * ((CLGaussian) source).modeDensity(k) : from.values[k];
            values[map[k]] = max ? Math.max(values[map[k]], v) : values[map[k]] + v;
        }
        setHeadTail(from.sortedVariables, true);
    }

    /** Gives each shared context the role it has in other; with adopt unset, only head roles pass. */
    private void setHeadTail(VariableContextCollection other, boolean adopt) {
        VariableContext[] contexts = null;
        for (int i = 0; i < sortedVariables.size(); i++) {
            VariableContext c = sortedVariables.get(i);
            int j = other.indexOf(c.getVariable(), c.getTime());
            if (j >= 0 && other.get(j).getHeadTail() != c.getHeadTail() && (adopt || other.get(j).isHead())) {
                if (contexts == null) {
                    contexts = sortedVariables.toArray(new VariableContext[sortedVariables.size()]);
                }
                contexts[i] = new VariableContext(c.getVariable(), c.getTime(), other.get(j).getHeadTail());
            }
        }
        if (contexts != null) {
            sortedVariables = new VariableContextCollection(contexts, false);
        }
    }

    /** A new table over the variables of both; a product with a Gaussian is a Gaussian. */
    @Override
    public Distribution multiply(Distribution other) {
        if (!(other instanceof Table)) {
            return other.multiply(this);
        }
        List<VariableContext> contexts = new ArrayList<VariableContext>(sortedVariables);
        for (VariableContext c : other.getSortedVariables()) {
            if (!sortedVariables.contains(c, true)) {
                contexts.add(c);
            }
        }
        Table result = new Table(contexts);
        result.multiplyInPlace(this, true);
        result.multiplyInPlace((Table) other);
        return result;
    }

    @Override
    public Table divide(Distribution other) {
        Table result = copy();
        result.divideInPlace((Table) other);
        return result;
    }

    @Override
    public Table instantiate(Double[] states) {
        List<VariableContext> free = new ArrayList<VariableContext>();
        for (int i = 0; i < states.length; i++) {
            if (states[i] == null) {
                free.add(sortedVariables.get(i));
            }
        }
        Table result = new Table(free);
        int offset = 0;
        int[] freeIndex = new int[result.size()];
        for (int i = 0, f = 0; i < states.length; i++) {
            if (states[i] != null) {
                offset += strides[i] * states[i].intValue();
            } else {
                int stride = strides[i];
                int n = stateCounts[i];
                int block = result.strides[f++];
                for (int k = 0; k < freeIndex.length; k++) {
                    freeIndex[k] += ((k / block) % n) * stride;
                }
            }
        }
        for (int k = 0; k < freeIndex.length; k++) {
            result.values[k] = values[offset + freeIndex[k]];
        }
        return result;
    }

    /** As {@link #instantiate(Double[])}, with states given as indices. */
    public Table instantiate(Integer[] states) {
        Double[] values = new Double[states.length];
        for (int i = 0; i < states.length; i++) {
            values[i] = states[i] == null ? null : Double.valueOf(states[i]);
        }
        return instantiate(values);
    }

    @Override
    public Table copy() {
        return new Table(sortedVariables, values.clone());
    }

    @Override
    public Table copy(Integer time) {
        Table copy = copy();
        copy.timeShift(time);
        return copy;
    }

    @Override
    public void timeShift(Integer time) {
        checkWritable();
        sortedVariables = timeShift(sortedVariables, time);
    }
}
