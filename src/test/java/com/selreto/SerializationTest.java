/*
 * build creates a network whose tables are filled through explicit variable contexts, and it
 * validates the network before returning it. The network then goes through an XML round trip in
 * memory or through copy, and verify checks names, groups, properties, links and every value of
 * every distribution. verify finds variables by name and rows through the row helper, so it does
 * not depend on how the distributions of the checked network sort their variables.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.junit.Test;

/**
 * Saving, loading and copying. Variables are created in another order than their nodes are added,
 * so the loaded or copied distributions sort their variables differently from the source and the
 * values must be remapped.
 */
public class SerializationTest {

    /**
     * Each call returns a new, validated network, so the two tests never share state.
     */
    private static Network build() {
        Network network = new Network("serial");
        network.setDescription("round trip");
        network.getNodeGroups().add(new NodeGroup("group"));
        Node b = new Node("B", new State("b0"), new State("b1"));
        // B's states carry integer values, and state b1 gets the value 20, which verify finds with
        // findStateByValue.
        b.getVariables().get(0).setStateValueType(StateValueType.INTEGER);
        b.getVariables().get(0).getStates().get(1).setValue(20);
        Node a = new Node("A", new String[] {"a0", "a1"});
        Variable y2 = new Variable("y2", VariableValueType.CONTINUOUS);
        Variable y1 = new Variable("y1", VariableValueType.CONTINUOUS);
        // y2 is created before y1, so Y's head order may differ between the source network and the
        // loaded or copied one.
        Node y = new Node("Y", y1, y2);
        Node z = new Node("Z", VariableValueType.CONTINUOUS);
        for (Node n : new Node[] {a, b, z, y}) {
            network.getNodes().add(n);
        }
        a.getGroups().add("group");
        CustomProperty p = new CustomProperty("k");
        p.setValue("v");
        p.setDescription("d");
        a.getVariables().get(0).getStates().get(1).getCustomProperties().add(p);
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(a, y));
        network.getLinks().add(new Link(b, y));
        network.getLinks().add(new Link(z, y));
        // Link 3 is Z to Y, and it gets its own copy of the property so it does not share the
        // state's instance.
        network.getLinks().get(3).getCustomProperties().add(p.copy());

        Table pa = a.newDistribution().getTable();
        pa.copyFrom(new double[] {0.2, 0.8});
        a.setDistribution(pa);
        Variable va = a.getVariables().get(0);
        Variable vb = b.getVariables().get(0);
        Table pb = b.newDistribution().getTable();
        // The accessor numbers rows in the order of the given contexts, A then B, with B fastest.
        // So (a0,b1) = 0.9 and (a1,b0) = 0.6, which is what verify reads back.
        TableAccessor accessor = new TableAccessor(pb, Arrays.asList(new VariableContext(va), new VariableContext(vb)));
        double[] values = {0.1, 0.9, 0.6, 0.4};
        for (int row = 0; row < 4; row++) {
            accessor.set(row, values[row]);
        }
        b.setDistribution(pb);
        CLGaussian pz = (CLGaussian) z.newDistribution();
        pz.setMean(0, 0, 2);
        pz.setVariance(0, 0, 3);
        z.setDistribution(pz);
        CLGaussian py = (CLGaussian) y.newDistribution();
        for (int sa = 0; sa < 2; sa++) {
            for (int sb = 0; sb < 2; sb++) {
                // Each row and head index is looked up in this distribution's own layout, so the
                // values are tied to states and variables, not to positions.
                int row = row(py, va, sa, vb, sb);
                int h1 = py.getSortedContinuousHead().indexOf(y1, null);
                int h2 = py.getSortedContinuousHead().indexOf(y2, null);
                py.setMean(row, h1, sa * 10 + sb);
                py.setMean(row, h2, -(sa * 10 + sb));
                py.setVariance(row, h1, 1 + sa);
                py.setVariance(row, h2, 2 + sb);
                // The covariance is set as (h1,h2), and verify reads it as (h2,h1), which checks
                // that the two orders give the same value.
                py.setCovariance(row, h1, h2, 0.5);
                // Weight index 0 refers to Y's single continuous parent, Z.
                py.setWeight(row, h1, 0, sa + 1);
                py.setWeight(row, h2, 0, sb + 2);
            }
        }
        y.setDistribution(py);
        network.validate(new ValidationOptions());
        return network;
    }

    private static int row(CLGaussian g, Variable a, int sa, Variable b, int sb) {
        Table t = g.getTable();
        // The row is the sum of each variable's stateRepeat times its state index. For example, if
        // A repeats every 2 rows and B every row, then sa = 1 and sb = 0 give row 2.
        return t.stateRepeat(t.getSortedVariables().indexOf(a, null)) * sa + t.stateRepeat(t.getSortedVariables().indexOf(b, null)) * sb;
    }

    private static void verify(Network network) {
        assertEquals("serial", network.getName());
        assertEquals("round trip", network.getDescription());
        // The node order survives the round trip.
        assertEquals(Arrays.asList("A", "B", "Z", "Y"), Arrays.asList(network.getNodes().get(0).getName(), network.getNodes().get(1).getName(),
                network.getNodes().get(2).getName(), network.getNodes().get(3).getName()));
        Variable va = network.getVariables().get("A");
        Variable vb = network.getVariables().get("B");
        Variable y1 = network.getVariables().get("y1");
        Variable y2 = network.getVariables().get("y2");
        assertEquals("a1", va.getStates().get(1).getName());
        assertEquals(20, vb.findStateByValue(20).getValue());
        assertEquals("group", network.getNodes().get("A").getGroups().get(0));
        // Looking the group up by name and by index gives the same instance.
        assertSame(network.getNodeGroups().get("group"), network.getNodeGroups().get(0));
        CustomProperty p = va.getStates().get(1).getCustomProperties().iterator().next();
        assertEquals("k", p.getName());
        assertEquals("v", p.getValue());
        assertEquals("d", p.getDescription());
        assertEquals(4, network.getLinks().size());
        assertEquals("k", network.getLinks().get(3).getCustomProperties().iterator().next().getName());
        assertSame(network.getNodes().get("Z"), network.getLinks().get(3).getFrom());

        assertEquals(0.8, network.getNodes().get("A").getDistribution().getTable().get(1), 0);
        Table pb = network.getNodes().get("B").getDistribution().getTable();
        // Reading through state contexts does not depend on the layout, so the values set in build
        // can be checked even after the variables are sorted in another order.
        assertEquals(0.9, pb.get(new StateContext[] {new StateContext(va.getStates().get(0), null), new StateContext(vb.getStates().get(1), null)}), 0);
        assertEquals(0.6, pb.get(new StateContext[] {new StateContext(va.getStates().get(1), null), new StateContext(vb.getStates().get(0), null)}), 0);
        assertEquals(3, ((CLGaussian) network.getNodes().get("Z").getDistribution()).getVariance(0, 0), 0);
        CLGaussian py = (CLGaussian) network.getNodes().get("Y").getDistribution();
        int h1 = py.getSortedContinuousHead().indexOf(y1, null);
        int h2 = py.getSortedContinuousHead().indexOf(y2, null);
        for (int sa = 0; sa < 2; sa++) {
            for (int sb = 0; sb < 2; sb++) {
                int row = row(py, va, sa, vb, sb);
                assertEquals(sa * 10 + sb, py.getMean(row, h1), 0);
                assertEquals(-(sa * 10 + sb), py.getMean(row, h2), 0);
                assertEquals(1 + sa, py.getVariance(row, h1), 0);
                assertEquals(2 + sb, py.getVariance(row, h2), 0);
                assertEquals(0.5, py.getCovariance(row, h2, h1), 0);
                assertEquals(sa + 1, py.getWeight(row, h1, 0), 0);
                assertEquals(sb + 2, py.getWeight(row, h2, 0), 0);
            }
        }
    }

    @Test
    public void savesAndLoadsANetwork() throws Exception {
        Network network = build();
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        network.save(xml);
        Network loaded = new Network();
        loaded.load(new ByteArrayInputStream(xml.toByteArray()));
        // the loaded variables sort in node order, unlike the saved ones
        assertSame(network.getVariables().get("B"), network.getNodes().get("B").getDistribution().getSortedVariables().get(0).getVariable());
        assertSame(loaded.getVariables().get("A"), loaded.getNodes().get("B").getDistribution().getSortedVariables().get(0).getVariable());
        verify(loaded);
        loaded.validate(new ValidationOptions());
        // an element with a value too many or too few is refused
        String text = xml.toString("UTF-8");
        // Each pair replaces one element's text with text that has a value too many or too few,
        // and every changed document must be refused.
        for (String[] change : new String[][] {{">0.2 0.8<", ">0.2 0.8 0.5<"}, {">0.2 0.8<", ">0.2<"}, {">2.0<", ">2.0 5<"}, {">3.0<", "><"}}) {
            try {
                new Network().load(new ByteArrayInputStream(text.replace(change[0], change[1]).getBytes("UTF-8")));
                fail(change[1]);
            } catch (XMLStreamException expected) {
                // Checking that the original text contains the replaced string ensures that each
                // replacement really changed the document.
                assertTrue(text.contains(change[0]));
            }
        }
    }

    @Test
    public void copiesANetwork() {
        Network network = build();
        Network copy = network.copy();
        verify(copy);
        assertNotSame(network.getNodes().get(0), copy.getNodes().get(0));
        // Changing the copy's table leaves the source at 0.8, so the copy does not share tables
        // with the source.
        copy.getNodes().get("A").getDistribution().getTable().set(1, 0.5);
        assertEquals(0.8, network.getNodes().get("A").getDistribution().getTable().get(1), 0);
    }
}
