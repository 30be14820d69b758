/*
 * Checks the free parameter counts of single nodes and of a whole network. The discrete,
 * continuous and temporal nodes cover the different counting rules, and the network has no
 * distributions.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParameterCounterTest {

    @Test
    public void countsFreeParameters() {
        Network network = new Network();
        Node a = new Node("A", 2);
        Node b = new Node("B", 3);
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        Node t = new Node("T", 2);
        t.setTemporalType(TemporalType.TEMPORAL);
        for (Node n : new Node[] {a, b, x, y, t}) {
            network.getNodes().add(n);
        }
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(b, x));
        network.getLinks().add(new Link(x, y));
        network.getLinks().add(new Link(t, t, 1));
        // A: 1; B | A: 2 * (3 - 1) = 4; X | B: a mean and a variance for each of 3 states = 6;
        // Y | X: mean, variance and weight = 3; T: 1 at order 0 and 2 at order 1
        assertEquals(1, ParameterCounter.getParameterCount(a, 0));
        assertEquals(4, ParameterCounter.getParameterCount(b, 0));
        assertEquals(6, ParameterCounter.getParameterCount(x, 0));
        assertEquals(3, ParameterCounter.getParameterCount(y, 0));
        assertEquals(2, ParameterCounter.getParameterCount(t, 1));
        // The network total is 1 + 4 + 6 + 3 + 1 + 2 = 17, with T counted at both of its orders.
        assertEquals(17, ParameterCounter.getParameterCount(network));
        ParameterCountOptions options = new ParameterCountOptions();
        options.setExcludeNullDistributions(true);
        // No node has a distribution, so excluding null distributions leaves nothing to count.
        assertEquals(0, ParameterCounter.getParameterCount(network, options));
    }
}
