/*
 * Turns each evidence record read from an EvidenceReader into per-slot rows of weighted samples
 * for parameter learning. The constructor fixes each slot's row layout: standardised parent values
 * come first, then one indicator block for each child's states. Each hasMore call reads the next
 * record into one reused Evidence and rebuilds the cases array, with one sequence per slot and one
 * row per time step. getResult and getCases return that array until the next successful read, and
 * advance closes the reader.
 */
package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.util.HashMap;
import java.util.Map;

final class EvidenceCursor implements ResultCursor<StateDistribution[][]> {

    /**
     * Reused for every record; hasMore overwrites it and fillEvidence copies from it.
     */
    private Evidence evidence;
    private EvidenceReader reader;
    private StateDistribution[][] cases;
    private DefaultReadOptions readOptions;
    private EvidenceSlot[] slots;
    private int slotCount;
    /**
     * Row width for each slot: the parent count plus the total number of child states.
     */
    private int[] offsets;
    /**
     * Start index of each child's state block within its slot's row.
     */
    private int[][] stateOffsets;
    /**
     * True when the slot's variable, any parent or any child is TEMPORAL; such slots get one row
     * per time step.
     */
    private boolean[] temporal;

    /**
     * Constructor.
     *
     * @param network Network
     * @param reader EvidenceReader
     * @param slots EvidenceSlot[]
     */
    public EvidenceCursor(Network network, EvidenceReader reader, EvidenceSlot[] slots) {

        readOptions = new DefaultReadOptions();

        if (reader == null) {
            throw new NullPointerException();
        }

        if (network == null) {
            throw new NullPointerException();
        }

        if (slots == null) {
            throw new NullPointerException();
        }

        this.reader = reader;
        this.evidence = new DefaultEvidence(network);
        this.slots = slots;
        this.slotCount = slots.length;

        this.offsets = new int[slotCount];
        this.stateOffsets = new int[slotCount][];
        this.temporal = new boolean[slotCount];

        for (int s = 0; s < slotCount; s++) {
            EvidenceSlot slot = slots[s];

            Variable h = slot.variable;
            if (h.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                temporal[s] = true;
            }

            Variable[] parents = slot.parents;
            // offsets starts at zero, so this places the first child block right after the parent
            // values.
            this.offsets[s] = this.offsets[s] + parents.length;
            Variable[] children = slot.children;

            // each child's states follow the parent values in the row
            this.stateOffsets[s] = new int[children.length];
            for (int j = 0; j < children.length; j++) {
                Variable v = children[j];

                if (v.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                    temporal[s] = true;
                }
                stateOffsets[s][j] = this.offsets[s];
                // Example: two parents and children with three and two states give stateOffsets
                // {2, 5} and a row width of 7.
                this.offsets[s] += children[j].getStates().size();
            }

            for (int j = 0; j < parents.length; j++) {
                Variable v = parents[j];

                if (v.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                    temporal[s] = true;
                }
            }

        }
    }

    /**
     * Copies the evidence
     *
     * @param target Evidence
     */
    public final void fillEvidence(Evidence target) {

        target.copy(evidence);

    }

    /**
     * Returns the sequence stored in the cursor.
     *
     * @return StateDistribution[][]
     */
    public final StateDistribution[][] getCases() {
        return cases;
    }

    @Override
    public final void advance() {
        // Releases the reader; CursorParameters calls this in a finally block once a pass is done,
        // even when the pass fails.
        reader.close();

    }

    /**
     * TEMPORAL variables are looked up at the given time; all other types use a null slice.
     */
    private static Integer timeSliceOf(Variable variable, int time) {

        switch (variable.getNode().getTemporalType()) {
            case CONTEMPORAL:
                return null;
            case TEMPORAL:
                return time;
            case INITIAL:
                return null;
            case TERMINAL:
                return null;
            default:
                throw new IllegalStateException();
        }

    }

    /**
     * INITIAL variables take part only at time 0 and TERMINAL ones only at maxTime, the record's
     * last step; the others take part at every step.
     */
    private static boolean isActiveAt(Variable variable, int time, int maxTime) {

        switch (variable.getNode().getTemporalType()) {
            case CONTEMPORAL:
                return true;
            case TEMPORAL:
                return true;
            case INITIAL:
                if (time == 0) {
                    return true;
                }
                else {
                    return false;
                }
            case TERMINAL:
                if (time == maxTime) {
                    return true;
                }
                else {
                    return false;
                }
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public final boolean hasMore() {

        boolean readSuccessful = reader.read(evidence, readOptions);

        // On a failed read, cases keeps the previous record's rows.
        if (readSuccessful == false) {
            return readSuccessful;
        }

        Integer maxTime = evidence.getMaxTime();

        // A record without time steps is treated as a single step 0.
        if (maxTime == null) {
            maxTime = 0;
        }

        this.cases = new StateDistribution[slotCount][];

        for (int s = 0; s < slotCount; s++) {

            int slotMaxTime;
            // Non-temporal slots get a single row, at time 0, even if the record spans several
            // steps.
            if (temporal[s]) {
                slotMaxTime = maxTime;
            }
            else {
                slotMaxTime = 0;
            }
            StateDistribution[] sequence = new StateDistribution[slotMaxTime + 1];
            this.cases[s] = sequence;

            EvidenceSlot slot = slots[s];

            Variable[] parents = slot.parents;
            Variable[] children = slot.children;

            for (int time = 0; time <= slotMaxTime; time++) {

                Map<Integer, Double> map = new HashMap<>();

                for (int j = 0; j < parents.length; j++) {

                    Variable v = parents[j];

                    if (isActiveAt(v, time, maxTime) == false) {
                        continue;
                    }

                    Integer timeSlice = timeSliceOf(v, time);

                    Double valueBoxed = evidence.get(v, timeSlice);

                    if (valueBoxed != null) {
                        // Standardised with the slot's per-parent mean and scale; for example,
                        // value 5 with mean 3 and scale 2 gives 1.0.
                        double value = (valueBoxed - slot.means[j]) / slot.scales[j];
                        map.put(j, value);
                    }
                    else {
                        map.put(j, null); // missing is still provided
                    }
                }

                for (int j = 0; j < children.length; j++) {

                    Variable v = children[j];

                    if (isActiveAt(v, time, maxTime) == false) {
                        continue;
                    }

                    Integer timeSlice = timeSliceOf(v, time);

                    Integer stateBoxed = evidence.getState(v, timeSlice);

                    int stateOffset = this.stateOffsets[s][j];

                    if (stateBoxed != null) {

                        // A child with a known state sets only that state's indicator; for
                        // example, state 1 of the child at offset 5 puts key 6 to 1.0. An unknown
                        // state adds no keys.
                        map.put(stateOffset + stateBoxed, 1.0);
                    }

                }

                // Each row carries the slot's full width and the record's weight, so all rows of
                // one record share that weight.
                IndexedSample sample = new IndexedSample(map, this.offsets[s], evidence.getWeight());

                sequence[time] = sample;
            }
        }

        return readSuccessful;
    }

    @Override
    public final StateDistribution[][] getResult() {
        return cases;
    }

}
