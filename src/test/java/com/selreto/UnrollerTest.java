/*
 * Builds a small dynamic network with a static node C and a temporal node X that holds two binary
 * variables. It fills C's table and X's order-0 and order-1 tables, validates the network and
 * unrolls it over three slices. The assertions check the number of unrolled nodes and links and
 * the two-way mapping between unrolled nodes or variables and their dynamic originals with their
 * times. They also check that the unrolled tables carry the dynamic probabilities.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UnrollerTest {

    @Test
    public void unrollsADynamicNetworkIntoSlices() {
        Network dbn = new Network("dbn");
        Node c = new Node("C", 2);
        Node x = new Node("X", new Variable("x1", 2), new Variable("x2", 2));
        // Only X is marked temporal, so only X is repeated per slice and C appears once.
        x.setTemporalType(TemporalType.TEMPORAL);
        dbn.getNodes().add(c);
        dbn.getNodes().add(x);
        dbn.getLinks().add(new Link(c, x));
        // This self link carries the value 1, and the order-1 table below has parents at offset -1
        // to match.
        dbn.getLinks().add(new Link(x, x, 1));
        Variable vc = c.getVariables().get(0);
        Variable x1 = x.getVariables().get(0);
        Variable x2 = x.getVariables().get(1);

        Table pc = c.newDistribution().getTable();
        pc.copyFrom(new double[] {0.4, 0.6});
        c.setDistribution(pc);
        // order 0: P(x1, x2 | C), uniform for C = 0 and all mass on (1, 1) for C = 1
        Table x0 = x.newDistribution(0).getTable();
        // The eight entries cover C times x1 times x2 with C changing slowest, so index 7 is C =
        // 1, x1 = 1, x2 = 1.
        x0.copyFrom(new double[] {0.25, 0.25, 0.25, 0.25, 0, 0, 0, 1});
        x.getDistributions().set(new NodeDistributionKey(0), x0);
        // order 1: x1[t] copies x1[t-1]; x2[t] is 1 when x2[t-1] is; C plays no part
        Table x1t = x.newDistribution(1).getTable();
        // The context order fixes the order of the states array filled below: C, x1[t-1], x2[t-1],
        // x1[t], x2[t].
        TableAccessor accessor = new TableAccessor(x1t, java.util.Arrays.asList(new VariableContext(vc), new VariableContext(x1, -1),
                new VariableContext(x2, -1), new VariableContext(x1, 0), new VariableContext(x2, 0)));
        int[] states = new int[5];
        // The table has 2^5 = 32 rows. A row gets 1 only when both current states equal their
        // previous ones, so each parent combination sums to 1.
        for (int row = 0; row < x1t.size(); row++) {
            accessor.getStates(row, states);
            accessor.set(row, states[3] == states[1] && states[4] == states[2] ? 1 : 0);
        }
        x.getDistributions().set(new NodeDistributionKey(1), x1t);
        dbn.validate(new ValidationOptions());

        UnrollOutput output = Unroller.unroll(dbn, 3, new UnrollOptions());
        Network unrolled = output.getUnrolled();
        // C appears once and X once per slice, giving 4 nodes. The links are C to X in each of the
        // three slices plus X(t-1) to X(t) for t = 1 and 2, giving 5.
        assertEquals(4, unrolled.getNodes().size());
        assertEquals(5, unrolled.getLinks().size());
        Node x2Node = output.getUnrolledNode(x, 2);
        assertEquals("X (t=2)", x2Node.getName());
        assertSame(x, output.getDbnNode(x2Node).getNode());
        assertEquals(Integer.valueOf(2), output.getDbnNode(x2Node).getTime());
        // x2 is the second variable of its node but the fourth of the network
        Variable x2At1 = output.getUnrolledVariable(x2, 1);
        assertEquals("x2 (t=1)", x2At1.getName());
        assertSame(x2, output.getDbnVariable(x2At1).getVariable());
        // A static node is looked up with a null time and keeps its plain name.
        assertSame(output.getUnrolledNode(c, null), unrolled.getNodes().get("C"));

        // slice 1 follows slice 0: P(x1[1] = 1, x2[1] = 1 | x1[0] = 1, x2[0] = 1) = 1
        Node x1Node = output.getUnrolledNode(x, 1);
        Table t = x1Node.getDistribution().getTable();
        Variable prevX1 = output.getUnrolledVariable(x1, 0);
        Variable prevX2 = output.getUnrolledVariable(x2, 0);
        Variable curX1 = output.getUnrolledVariable(x1, 1);
        Variable curX2 = output.getUnrolledVariable(x2, 1);
        // The contexts follow the table's variable order. C = 0, x1 = 1 and x2 = 0 hold in both
        // slices, so the states are unchanged and the copy rule gives 1.
        double p = t.get(new StateContext[] {new StateContext(unrolled.getVariables().get("C").getStates().get(0), null),
                new StateContext(prevX1.getStates().get(1), null), new StateContext(prevX2.getStates().get(0), null),
                new StateContext(curX1.getStates().get(1), null), new StateContext(curX2.getStates().get(0), null)});
        assertEquals(1.0, p, 0);
        // Slice 0 takes the order-0 table, whose entry 0 is C = 0, x1 = 0, x2 = 0, that is 0.25.
        assertEquals(0.25, output.getUnrolledNode(x, 0).getDistribution().getTable().get(0), 0);
    }
}
