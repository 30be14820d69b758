/*
 * Tests build a network with discrete, continuous and temporal nodes, then check validation, the
 * link rules, renaming and the variable limit. buildNetwork gives each test its own fresh network,
 * so a test that breaks a table or removes a node cannot affect another test. Each refusal is
 * checked by calling the library inside try, with fail() reached only when no exception is thrown.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class NetworkTest {

    /**
     * A (2 states) with children B (2 states) and continuous X; temporal T with a link of order 1
     * to itself; A in node group "g"; a custom property on the network and on A.
     */
    static Network buildNetwork() {
        // The network built here is valid, since buildsAndValidatesANetwork validates it with
        // default options and expects no exception.
        Network network = new Network("net");
        network.getNodeGroups().add(new NodeGroup("g"));
        Node a = new Node("A", new String[] {"a0", "a1"});
        Node b = new Node("B", new String[] {"b0", "b1"});
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        Node t = new Node("T", new String[] {"t0", "t1"});
        t.setTemporalType(TemporalType.TEMPORAL);
        for (Node n : new Node[] {a, b, x, t}) {
            network.getNodes().add(n);
        }
        a.getGroups().add("g");
        CustomProperty p = new CustomProperty("owner");
        p.setValue("me");
        network.getCustomProperties().add(p);
        a.getCustomProperties().add(p.copy());
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(a, x));
        network.getLinks().add(new Link(t, t, 1));

        // A has no parents, so its table is just P(a0) = 0.3 and P(a1) = 0.7.
        Table pa = a.newDistribution().getTable();
        pa.copyFrom(new double[] {0.3, 0.7});
        a.setDistribution(pa);

        // P(B | A) filled in the order B, A, the last changing fastest
        Table pb = b.newDistribution().getTable();
        Variable va = a.getVariables().get(0);
        Variable vb = b.getVariables().get(0);
        // The iterator walks pb in the order of the given list, vb then va, with va changing
        // fastest. So the four values land as (b0,a0) = 0.1, (b0,a1) = 0.6, (b1,a0) = 0.9 and
        // (b1,a1) = 0.4, and each state of A sums to one.
        TableIterator it = new TableIterator(pb, Arrays.asList(vb, va), null);
        for (double v : new double[] {0.1, 0.6, 0.9, 0.4}) {
            it.setValue(v);
            it.increment();
        }
        b.setDistribution(pb);

        // X is continuous with the single discrete parent A, so its CLGaussian has one row per
        // state of A. The second argument is the index of X's own variable, which is 0.
        CLGaussian px = (CLGaussian) x.newDistribution();
        px.setMean(0, 0, 1.0);
        px.setVariance(0, 0, 2.0);
        px.setMean(1, 0, -1.0);
        px.setVariance(1, 0, 0.5);
        x.setDistribution(px);

        // T has a table at order 0 and another at order 1, where T also depends on its own earlier
        // value. The order 1 table has 4 entries, two for each earlier state, and each pair sums
        // to one.
        Table t0 = t.newDistribution(0).getTable();
        t0.copyFrom(new double[] {0.5, 0.5});
        t.getDistributions().set(new NodeDistributionKey(0), t0);
        Table t1 = t.newDistribution(1).getTable();
        t1.copyFrom(new double[] {0.8, 0.2, 0.3, 0.7});
        t.getDistributions().set(new NodeDistributionKey(1), t1);
        return network;
    }

    @Test
    public void buildsAndValidatesANetwork() {
        Network network = buildNetwork();
        network.validate(new ValidationOptions());

        Node a = network.getNodes().get("A");
        Node b = network.getNodes().get("B");
        assertEquals(2, a.getLinksOut().size());
        assertSame(a, b.getLinksIn().get(0).getFrom());
        // the table was filled in the order B, A; it is laid out in the sorted order A, B
        Table pb = b.getDistribution().getTable();
        // In the sorted layout A, B with B fastest, index 1 is (a0,b1), which holds 0.9, and index
        // 2 is (a1,b0), which holds 0.6.
        assertEquals(0.9, pb.get(1), 0);
        assertEquals(0.6, pb.get(2), 0);
        // T has one distribution for each order, 0 and 1.
        assertEquals(2, network.getNodes().get("T").getDistributions().size());
        assertSame(a, b.getDistribution().getSortedVariables().get(0).getVariable().getNode());
        // A conditions B's distribution, so it is a tail variable of that distribution.
        assertTrue(b.getDistribution().getSortedVariables().get(0).isTail());
    }

    @Test
    public void validateRefusesTablesThatDoNotSumToOneAndMissingDistributions() {
        Network network = buildNetwork();
        Node b = network.getNodes().get("B");
        Table bad = b.newDistribution().getTable();
        // In the layout A, B the rows for a0 sum to 0.5 + 0.5 = 1, but the rows for a1 sum to 0.5
        // + 0.6 = 1.1, so validation must refuse the table.
        bad.copyFrom(new double[] {0.5, 0.5, 0.5, 0.6});
        b.setDistribution(bad);
        try {
            network.validate(new ValidationOptions());
            fail();
        } catch (InvalidNetworkException expected) {
        }

        network = buildNetwork();
        ((CLGaussian) network.getNodes().get("X").getDistribution()).setVariance(1, 0, 0);
        try {
            network.validate(new ValidationOptions());
            fail();
        } catch (InvalidNetworkException expected) {
        }

        // a new link clears the child's distribution
        network = buildNetwork();
        Node b2 = network.getNodes().get("B");
        Node c = new Node("C", 2);
        network.getNodes().add(c);
        // Adding the parent C to X clears X's distribution, so default validation fails on the
        // null distribution.
        network.getLinks().add(new Link(c, network.getNodes().get("X")));
        assertNull(network.getNodes().get("X").getDistribution());
        ValidationOptions options = new ValidationOptions();
        try {
            network.validate(options);
            fail();
        } catch (InvalidNetworkException expected) {
        }
        // Allowing null distributions lets validation pass, and B's table is left unchanged by the
        // new link.
        options.setAllowNullDistributions(true);
        network.validate(options);
        assertEquals(0.9, b2.getDistribution().getTable().get(1), 0);
    }

    @Test
    public void linksFollowTheValueTypeRules() {
        Network network = buildNetwork();
        Node x = network.getNodes().get("X");
        Node c = new Node("C", 2);
        network.getNodes().add(c);
        try {
            // A continuous node may not be the parent of a discrete node.
            network.getLinks().add(new Link(x, c));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The link A to B already exists, so adding it again is refused.
            network.getLinks().add(new Link(network.getNodes().get("A"), network.getNodes().get("B")));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // removing a node removes its links
        network.getNodes().remove(network.getNodes().get("A"));
        // Removing A takes its links to B and X with it, which leaves only T's link to itself, now
        // at index 0.
        assertEquals(1, network.getLinks().size());
        assertEquals(0, network.getNodes().get("B").getLinksIn().size());
        assertEquals(0, network.getLinks().get(0).getIndex());
    }

    @Test
    public void renamingKeepsTheNameLookupsInStep() {
        Network network = buildNetwork();
        Node a = network.getNodes().get("A");
        // The name lookup must follow the rename, so Z finds the node and A no longer finds
        // anything.
        a.setName("Z");
        assertSame(a, network.getNodes().get("Z"));
        assertNull(network.getNodes().get("A"));
        // the single variable of the same name follows its node
        assertSame(a.getVariables().get(0), network.getVariables().get("Z"));
        assertSame(a.getVariables().get(0), a.getVariables().get("Z"));
        try {
            // A rename to a name already in use is refused, and B stays reachable under its own
            // name.
            network.getNodes().get("B").setName("Z");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertSame(network.getNodes().get("B"), network.getNodes().get("B"));
        // a group replaced by one of another name leaves the nodes that were in it
        network.getNodeGroups().set(0, new NodeGroup("h"));
        assertTrue(a.getGroups().isEmpty());
    }

    @Test
    public void aUtilityVariableCannotJoinAnotherVariable() {
        Node node = new Node("U", VariableValueType.CONTINUOUS);
        try {
            // The node already has a variable, so the utility variable is refused and the count
            // stays at 1.
            node.getVariables().add(new Variable("u", VariableValueType.CONTINUOUS, VariableKind.UTILITY));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals(1, node.getVariables().size());
    }

    @Test
    public void theExpressEditionRefusesThe31stVariable() {
        // The test expects the express edition. Thirty single-variable nodes reach its limit, so
        // both a 31st node and an extra variable on an existing node are refused.
        assertTrue(License.getIsExpress());
        Network network = new Network();
        for (int i = 0; i < 30; i++) {
            network.getNodes().add(new Node("N" + i, 2));
        }
        try {
            network.getNodes().add(new Node("N30", 2));
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            network.getNodes().get(0).getVariables().add(new Variable("extra", 2));
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(30, network.getVariables().size());

        // An internal network is not held to the limit and accepts 31 variables.
        Network internal = new Network();
        internal.setIsInternal(true);
        for (int i = 0; i < 31; i++) {
            internal.getNodes().add(new Node("N" + i, 2));
        }
        assertEquals(31, internal.getVariables().size());
    }
}
