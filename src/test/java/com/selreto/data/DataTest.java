/*
 * Tests reading cases from in-memory data tables into evidence. It covers state lookup by name,
 * index and value, case weights, empty cells, unknown states, temporal rows joined to cases by id,
 * progress reporting and partitioning. The network helper gives one variable per kind of column,
 * and references maps each variable to the column of the same name with the kind it is read by.
 * Each test executes a reader command and pulls cases with read, reusing one evidence object and
 * checking its contents after each call.
 */
package com.selreto.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.StateValueType;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

public class DataTest {

    /**
     * Sets only the maximum end point; the minimum end point keeps whatever the interval starts
     * with.
     */
    private static Interval<Double> interval(double min, double max, IntervalEndPoint maxEnd) {
        Interval<Double> interval = new Interval<Double>();
        interval.setMinimum(min);
        interval.setMaximum(max);
        interval.setMaximumEndPoint(maxEnd);
        return interval;
    }

    /** A by name, N by index, I (integers 10, 20), B (booleans) and D (intervals) by value, X continuous. */
    private static Network network() {
        Network network = new Network();
        network.getNodes().add(new Node("A", new String[] {"a0", "a1", "a2"}));
        network.getNodes().add(new Node("N", 3));
        Node i = new Node("I", 2);
        i.getVariables().get(0).setStateValueType(StateValueType.INTEGER);
        i.getVariables().get(0).getStates().get(0).setValue(10);
        i.getVariables().get(0).getStates().get(1).setValue(20);
        Node b = new Node("B", 2);
        b.getVariables().get(0).setStateValueType(StateValueType.BOOLEAN);
        Node d = new Node("D", 2);
        d.getVariables().get(0).setStateValueType(StateValueType.DOUBLE_INTERVAL);
        d.getVariables().get(0).getStates().get(0).setValue(interval(0, 1, IntervalEndPoint.OPEN));
        d.getVariables().get(0).getStates().get(1).setValue(interval(1, 2, IntervalEndPoint.CLOSED));
        // X is continuous, so its evidence is a number rather than a state index.
        for (Node n : new Node[] {i, b, d, new Node("X", VariableValueType.CONTINUOUS)}) {
            network.getNodes().add(n);
        }
        return network;
    }

    private static DataTable table(String[] columns, Class[] types, Object[][] rows) {
        DataTable table = new DataTable();
        for (int c = 0; c < columns.length; c++) {
            table.getColumns().add(columns[c], types[c]);
        }
        for (Object[] row : rows) {
            table.getRows().add(row);
        }
        return table;
    }

    /**
     * Each variable is read from the column with its own name, and action decides what happens
     * when a cell matches no state.
     */
    private static List<VariableReference> references(Network network, StateNotFoundAction action) {
        return Arrays.asList(
                new VariableReference(network.getVariables().get("A"), ColumnValueType.STATE_NAME, "A", action),
                new VariableReference(network.getVariables().get("N"), ColumnValueType.INDEX, "N", action),
                new VariableReference(network.getVariables().get("I"), ColumnValueType.VALUE, "I", action),
                new VariableReference(network.getVariables().get("B"), ColumnValueType.VALUE, "B", action),
                new VariableReference(network.getVariables().get("D"), ColumnValueType.VALUE, "D", action),
                new VariableReference(network.getVariables().get("X"), ColumnValueType.VALUE, "X", action));
    }

    /**
     * Id is the case id and W the weight column; both are named in ReaderOptions rather than
     * mapped to variables.
     */
    private static final String[] COLUMNS = {"Id", "W", "A", "N", "I", "B", "D", "X"};
    private static final Class[] TYPES = {Integer.class, Double.class, String.class, Integer.class, Integer.class, Boolean.class, Double.class, Double.class};

    @Test
    public void readsATableIntoEvidence() {
        Network network = network();
        // Row 1 hits a state of every variable; row 2 leaves W, A and X empty.
        DataTable table = table(COLUMNS, TYPES, new Object[][] {
            {1, 2.0, "a1", 0, 20, true, 1.0, 3.5},
            {2, null, null, 2, 10, false, 0.25, null}});
        EvidenceReader reader = new DataTableEvidenceReaderCommand(table, references(network, StateNotFoundAction.THROW_EXCEPTION),
                new ReaderOptions("Id", "W")).executeReader();
        Evidence evidence = new DefaultEvidence(network);
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(2.0, evidence.getWeight(), 0);
        assertEquals(Integer.valueOf(1), evidence.getState(network.getVariables().get("A")));
        assertEquals(Integer.valueOf(0), evidence.getState(network.getVariables().get("N")));
        assertEquals(Integer.valueOf(1), evidence.getState(network.getVariables().get("I")));
        assertEquals(Integer.valueOf(1), evidence.getState(network.getVariables().get("B")));
        assertEquals(Integer.valueOf(1), evidence.getState(network.getVariables().get("D")));
        assertEquals(3.5, evidence.get(network.getVariables().get("X")), 0);

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        // An empty weight cell counts as 1. Empty A and X cells leave no evidence even though the
        // previous case set them, so each read replaces the evidence.
        assertEquals(1.0, evidence.getWeight(), 0);
        assertNull(evidence.getState(network.getVariables().get("A")));
        assertNull(evidence.get(network.getVariables().get("X")));
        assertEquals(Integer.valueOf(2), evidence.getState(network.getVariables().get("N")));
        assertEquals(Integer.valueOf(0), evidence.getState(network.getVariables().get("I")));
        assertEquals(Integer.valueOf(0), evidence.getState(network.getVariables().get("B")));
        assertEquals(Integer.valueOf(0), evidence.getState(network.getVariables().get("D")));
        // The third read finds no more rows. The counts cover both cases, weighted 2 + 1 = 3.
        assertFalse(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(2, ((DefaultEvidenceReader) reader).getUnweightedCaseCount());
        assertEquals(3.0, ((DefaultEvidenceReader) reader).getWeightedCaseCount(), 0);
        reader.close();
    }

    @Test
    public void unknownStatesThrowOrGoMissing() {
        Network network = network();
        // "a9" is not a state name of A, and 30 is not a state value of I.
        Object[][] unknownName = {{1, null, "a9", 0, 10, true, 0.5, 1.0}};
        Object[][] unknownValue = {{1, null, "a0", 0, 30, true, 0.5, 1.0}};
        for (Object[][] rows : new Object[][][] {unknownName, unknownValue}) {
            DataTable table = table(COLUMNS, TYPES, rows);
            Evidence evidence = new DefaultEvidence(network);
            try {
                // With THROW_EXCEPTION the unknown cell makes read throw IllegalStateException, so
                // reaching fail means the test failed.
                new DataTableEvidenceReaderCommand(table, references(network, StateNotFoundAction.THROW_EXCEPTION), new ReaderOptions("Id"))
                        .executeReader().read(evidence, new DefaultReadOptions());
                fail();
            } catch (IllegalStateException expected) {
            }
            assertTrue(new DataTableEvidenceReaderCommand(table, references(network, StateNotFoundAction.MISSING_VALUE), new ReaderOptions("Id"))
                    .executeReader().read(evidence, new DefaultReadOptions()));
            // With MISSING_VALUE only the unknown cell is dropped: of six variables, five get
            // evidence.
            assertEquals(5, evidence.size());
        }
    }

    /**
     * A is static and T temporal, so T's evidence is kept per time.
     */
    private static Network dynamicNetwork() {
        Network network = new Network();
        network.getNodes().add(new Node("A", 2));
        Node t = new Node("T", 2);
        t.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(t);
        return network;
    }

    @Test
    public void readsTemporalDataJoinedByCaseId() {
        Network network = dynamicNetwork();
        Variable a = network.getVariables().get("A");
        Variable t = network.getVariables().get("T");
        DataTable cases = table(new String[] {"Id", "A"}, new Class[] {Integer.class, Integer.class}, new Object[][] {{1, 1}, {2, 0}});
        // The first set of rows gives Time as slice indices, the second as numbers that are
        // ordered within each case. Time is typed Object so it can hold both.
        Object[][][] temporalRows = {
            {{1, 0, 1}, {1, 2, 0}, {2, 1, 1}},
            {{1, 10.0, 1}, {1, 12.5, 0}, {2, 3.0, 1}}};
        TimeValueType[] types = {TimeValueType.INDEX, TimeValueType.VALUE};
        // case 1 ends at time 2 with INDEX, at slice 1 with VALUE; case 2 starts at 1 or 0
        int[][] times = {{0, 2, 1}, {0, 1, 0}};
        for (int k = 0; k < 2; k++) {
            DataTable temporal = table(new String[] {"Id", "Time", "T"}, new Class[] {Integer.class, Object.class, Integer.class}, temporalRows[k]);
            for (boolean auto : new boolean[] {true, false}) {
                // Cases come from one table and T's states from the temporal table, whose rows are
                // joined to the case with the same Id.
                DefaultEvidenceReader reader = (DefaultEvidenceReader) new DataTableEvidenceReaderCommand(cases,
                        Arrays.asList(new VariableReference(a, ColumnValueType.INDEX, "A")), new ReaderOptions("Id"), null,
                        temporal, Arrays.asList(new VariableReference(t, ColumnValueType.INDEX, "T")),
                        new TemporalReaderOptions("Id", "Time", types[k])).executeReader();
                // With auto reading, read also loads the case's temporal rows. Without it,
                // readTemporal must be called; it returns true once per row of the current case
                // and false at its end.
                reader.setAutoReadTemporal(auto);
                Evidence evidence = new DefaultEvidence(network);
                assertTrue(reader.read(evidence, new DefaultReadOptions()));
                if (!auto) {
                    assertTrue(reader.readTemporal(evidence, new DefaultReadOptions()));
                    assertTrue(reader.readTemporal(evidence, new DefaultReadOptions()));
                    assertFalse(reader.readTemporal(evidence, new DefaultReadOptions()));
                }
                assertEquals(Integer.valueOf(1), evidence.getState(a));
                assertEquals(Integer.valueOf(1), evidence.getState(t, times[k][0]));
                assertEquals(Integer.valueOf(0), evidence.getState(t, times[k][1]));
                // The maximum time is that of the case's last temporal row.
                assertEquals(Integer.valueOf(times[k][1]), evidence.getMaxTime(t));
                assertTrue(reader.read(evidence, new DefaultReadOptions()));
                if (!auto) {
                    assertTrue(reader.readTemporal(evidence, new DefaultReadOptions()));
                }
                assertEquals(Integer.valueOf(1), evidence.getState(t, times[k][2]));
                // Case 2's maximum time replaces case 1's, so temporal evidence is reset between
                // cases too.
                assertEquals(Integer.valueOf(times[k][2]), evidence.getMaxTime(t));
                assertFalse(reader.read(evidence, new DefaultReadOptions()));
            }
        }
    }

    @Test
    public void reportsProgressAtTheInterval() {
        Network network = dynamicNetwork();
        DataTable cases = table(new String[] {"Id"}, new Class[] {Integer.class}, new Object[][] {{1}, {2}, {3}});
        DataTable temporal = table(new String[] {"Id", "Time", "T"}, new Class[] {Integer.class, Integer.class, Integer.class},
                new Object[][] {{1, 0, 0}, {1, 1, 0}, {1, 2, 0}, {2, 0, 1}});
        // No case variables are read, so the cases table supplies only three ids; only cases 1 and
        // 2 have temporal rows.
        DefaultEvidenceReader reader = (DefaultEvidenceReader) new DataTableEvidenceReaderCommand(cases, null, new ReaderOptions("Id"), null,
                temporal, Arrays.asList(new VariableReference(network.getVariables().get("T"), ColumnValueType.INDEX, "T")),
                new TemporalReaderOptions("Id", "Time", TimeValueType.INDEX)).executeReader();
        final List<String> events = new ArrayList<String>();
        // Progress fires every 2 rows, and each event records the case count and temporal row
        // count at that moment.
        reader.setDataProgressInterval(2);
        reader.setDataProgress(new DataProgress() {
            @Override
            public void execute(DataProgressEventArgs args) {
                events.add(args.getUnweightedCaseCount() + "/" + args.getUnweightedTemporalCount());
            }
        });
        Evidence evidence = new DefaultEvidence(network);
        // Reads every case; the loop body is empty because only the progress events are checked.
        while (reader.read(evidence, new DefaultReadOptions())) {
        }
        // the second and fourth temporal rows, the second case, and the end (3 is not on the interval)
        assertEquals(Arrays.asList("0/2", "1/4", "2/4", "3/4"), events);
    }

    @Test
    public void partitionsSplitTheCases() {
        Network network = network();
        // ids -2 to 6, so that the negative ids fall into partitions 1 and 2
        Object[][] rows = new Object[9][];
        for (int i = 0; i < rows.length; i++) {
            // Each row has X equal to its id, so the X read back shows which case was read.
            rows[i] = new Object[] {i - 2, "a2", (double) i - 2};
        }
        DataTableEvidenceReaderCommandFactory factory = new DataTableEvidenceReaderCommandFactory(table(new String[] {"Id", "A", "X"},
                new Class[] {Integer.class, String.class, Double.class}, rows), new ReaderOptions("Id"), ColumnValueType.STATE_NAME, "Id");
        Set<Double> all = new HashSet<Double>();
        for (int fold = 0; fold < 3; fold++) {
            // For each fold, reads the cases in that partition and, separately, all other cases,
            // with three partitions in all.
            Set<Double> included = read(factory.createPartitioned(network, new DataPartitioning(fold, DataPartitionMethod.INCLUDE_PARTITION_DATA), 3), network);
            Set<Double> excluded = read(factory.createPartitioned(network, new DataPartitioning(fold, DataPartitionMethod.EXCLUDE_PARTITION_DATA), 3), network);
            for (Double x : included) {
                // Cases go to partition floorMod(id, 3), for example -2 to 1 and 6 to 0. add
                // returning true shows that no case appears in two folds.
                assertEquals(fold, Math.floorMod(x.intValue(), 3));
                assertTrue(all.add(x));
            }
            // The included and excluded cases together cover all nine cases and share none.
            assertEquals(9, included.size() + excluded.size());
            excluded.retainAll(included);
            assertTrue(excluded.isEmpty());
        }
        // Reading without partitioning yields exactly the union of the three included sets.
        assertEquals(read(factory.create(network), network), all);
    }

    /**
     * Collects the X values of all cases a command reads, reusing one evidence, and closes the
     * reader.
     */
    private static Set<Double> read(EvidenceReaderCommand command, Network network) {
        Set<Double> values = new HashSet<Double>();
        EvidenceReader reader = command.executeReader();
        Evidence evidence = new DefaultEvidence(network);
        while (reader.read(evidence, new DefaultReadOptions())) {
            values.add(evidence.get(network.getVariables().get("X")));
        }
        reader.close();
        return values;
    }
}
