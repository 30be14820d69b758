/*
 * Checks DefaultEvidence on a discrete, a continuous and a temporal node. It saves evidence as XML
 * to a byte stream and loads it back, and it confirms that clear resets the weight. It also checks
 * that removing the only evidence at a time leaves no last time. A third test checks the insertion
 * order of IntrusiveList.
 */
package com.selreto.inference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;

/** Evidence on a discrete, a continuous and a temporal node. */
public class EvidenceFileTest {

    private final Network network = new Network("net");
    /**
     * A has three states, X is continuous and H is a two-state temporal variable.
     */
    private final Variable a, x, h;

    public EvidenceFileTest() {
        Node[] nodes = {new Node("A", 3), new Node("X", VariableValueType.CONTINUOUS), new Node("H", 2)};
        // H being temporal lets its evidence be given per time step, as with the time arguments
        // below.
        nodes[2].setTemporalType(TemporalType.TEMPORAL);
        for (Node node : nodes) {
            network.getNodes().add(node);
        }
        a = nodes[0].getVariables().get(0);
        x = nodes[1].getVariables().get(0);
        h = nodes[2].getVariables().get(0);
    }

    @Test
    public void evidenceSavedAsXmlLoadsBack() throws Exception {
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setStates(a, new double[] {0.2, 1, 0.5});
        evidence.set(x, 1.25);
        // H gets hard evidence at time 0 and soft evidence at time 2, while time 1 is left empty
        // so the load can be checked for a gap.
        evidence.setState(h, 1, 0);
        evidence.setStates(h, new double[] {0.3, 0.6}, 2);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        evidence.save(file);

        DefaultEvidence loaded = new DefaultEvidence(network);
        // This hard evidence on A is set before loading; the assertions show the loaded soft
        // values take its place.
        loaded.setState(a, 0);
        loaded.load(new ByteArrayInputStream(file.toByteArray()));
        double[] soft = new double[3];
        loaded.getStates(a, soft);
        assertArrayEquals(new double[] {0.2, 1, 0.5}, soft, 0);
        assertEquals(1.25, loaded.get(x), 0);
        // Hard evidence on a discrete variable reads back through get as its state index, here 1.
        assertEquals(1.0, loaded.get(h, 0), 0);
        // No evidence was saved for time 1, so none is loaded there.
        assertEquals(EvidenceType.NONE, loaded.getEvidenceType(h, 1));
        soft = new double[2];
        loaded.getStates(h, soft, 2);
        assertArrayEquals(new double[] {0.3, 0.6}, soft, 0);
        // The last time with evidence is 2, from the soft evidence.
        assertEquals(Integer.valueOf(2), loaded.getMaxTime());
    }

    @Test
    public void clearingResetsTheWeightAndTheLastTime() {
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setWeight(2);
        evidence.clear();
        assertEquals(1.0, evidence.getWeight(), 0);
        // clearing the only filled time leaves no last time, by hard or by soft evidence
        evidence.setState(h, 1, 3);
        // Passing null removes the evidence at that time; with time 3 the only filled time, no
        // last time remains.
        evidence.setState(h, null, 3);
        assertNull(evidence.getMaxTime());
        evidence.setStates(h, new double[] {0.3, 0.6}, 2);
        evidence.setStates(h, null, 2);
        // The same holds when the removed evidence was soft, and here the last time is asked for
        // per variable.
        assertNull(evidence.getMaxTime(h));
    }

    @Test
    public void theIndexListInsertsBeforeAndAfter() {
        IntrusiveList<Integer> list = new IntrusiveList<Integer>();
        IntrusiveListNode<Integer> one = new IntrusiveListNode<Integer>(1), three = new IntrusiveListNode<Integer>(3);
        list.addLast(one);
        list.addLast(three);
        list.insertAfter(one, new IntrusiveListNode<Integer>(2));
        // Inserting before the first node makes 0 the new first node.
        list.insertBefore(one, new IntrusiveListNode<Integer>(0));
        // Inserting after the last node makes 4 the new last node, which head then holds.
        list.insertAfter(three, new IntrusiveListNode<Integer>(4));
        // The assertions show that head is the last node and head.next the first, so the walk
        // starts at head.next.
        IntrusiveListNode<Integer> node = list.head.next;
        for (int i = 0; i < 5; i++, node = node.next) {
            assertEquals(i, (int) node.value);
        }
        assertEquals(4, (int) list.head.value);
    }
}
