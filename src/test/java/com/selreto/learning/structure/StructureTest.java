/*
 * Checks several structural learning methods (PC, Chow-Liu, score search, hierarchical grouping,
 * and feature selection) against data drawn from small models whose dependencies are known in
 * advance. Each test builds nodes with network(), draws rows from a seeded Random, and wraps them
 * with data() as a table whose columns are matched to nodes by name. It then runs a learner and
 * compares the links it added to the network, or reported in its output, with the model. The seeds
 * are fixed, so every run draws the same samples and the assertions repeat exactly. links() and
 * pairs() turn learned links into sorted string sets, so comparisons ignore ordering.
 */
package com.selreto.learning.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.VariableValueType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.ReaderOptions;

public class StructureTest {

    /**
     * Number of rows every generator draws; the statistical assertions below depend on this sample
     * size, so changing it can change which dependencies the learners detect.
     */
    private static final int CASES = 2000;

    private static int bit(Random random, double p) {
        // nextDouble is uniform in [0, 1), so p = .15 yields 1 on about 15% of draws, p = 0 never,
        // and p = 1 always.
        return random.nextDouble() < p ? 1 : 0;
    }

    /** Binary nodes with the given names; a name starting with X is continuous. */
    private static Network network(String... names) {
        Network network = new Network();
        for (String name : names) {
            // The X prefix is the only switch: "XD" becomes a continuous node, "D" a node with two
            // states.
            network.getNodes().add(name.startsWith("X") ? new Node(name, VariableValueType.CONTINUOUS) : new Node(name, 2));
        }
        return network;
    }

    /** The cases as a table with an Id column, read by column name: state indexes or numbers. */
    static DataTableEvidenceReaderCommandFactory data(String[] names, Object[][] rows) {
        DataTable table = new DataTable();
        table.getColumns().add("Id", Integer.class);
        for (int c = 0; c < names.length; c++) {
            // Each column's class comes from the first row's value, so rows must not be empty and
            // a column must hold one type throughout (Integer for states, Double for continuous
            // values).
            table.getColumns().add(names[c], rows[0][c].getClass());
        }
        for (int i = 0; i < rows.length; i++) {
            Object[] row = new Object[names.length + 1];
            // The Id column holds the row index 0..n-1 and is the case key given to ReaderOptions.
            row[0] = i;
            // Copies names.length values in the order of names, so each row must list its values
            // in that same order.
            System.arraycopy(rows[i], 0, row, 1, names.length);
            table.getRows().add(row);
        }
        // ColumnValueType.INDEX makes the integer columns state indexes (0 or 1) rather than state
        // names.
        return new DataTableEvidenceReaderCommandFactory(table, new ReaderOptions("Id"), ColumnValueType.INDEX, "Id");
    }

    /**
     * A -> C <- B, C -> D: A and B fair coins, P(C = 1 | A, B) = .1, .7, .7, .95, D a copy of C
     * flipped with probability .15, or normal with mean 2C and variance 1 when it is continuous.
     */
    private static Object[][] collider(boolean continuous) {
        Random random = new Random(1);
        Object[][] rows = new Object[CASES][];
        for (int i = 0; i < CASES; i++) {
            int a = bit(random, .5);
            int b = bit(random, .5);
            // The table is indexed by 2a + b: a = 1, b = 0 gives index 2 and probability .7; a = b
            // = 1 gives .95.
            int c = bit(random, new double[] {.1, .7, .7, .95}[2 * a + b]);
            // In the discrete case D equals C with probability .85, since P(D = 1) is .85 when C =
            // 1 and .15 when C = 0. The casts keep the boxed type (Double or Integer) that data()
            // uses for the column class. Changing the order of draws shifts the random sequence
            // for all later rows.
            Object d = continuous ? (Object) (2.0 * c + random.nextGaussian()) : (Object) bit(random, c == 1 ? .85 : .15);
            rows[i] = new Object[] {a, b, c, d};
        }
        return rows;
    }

    private static TreeSet<String> links(Network network) {
        TreeSet<String> links = new TreeSet<String>();
        for (Link link : network.getLinks()) {
            // The "From->To" form keeps direction, and TreeSet sorting makes set equality
            // independent of the order of getLinks.
            links.add(link.getFrom().getName() + "->" + link.getTo().getName());
        }
        return links;
    }

    private static StructuralLearningOutput pc(Network network, Object[][] rows, LinkConstraint... constraints) {
        PCStructuralLearningOptions options = new PCStructuralLearningOptions();
        options.getLinkConstraints().addAll(Arrays.asList(constraints));
        List<Node> nodes = network.getNodes();
        // Column names follow node order, so the rows must list values in that order, which is A,
        // B, C, D for collider().
        String[] names = new String[nodes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = nodes.get(i).getName();
        }
        return new PCStructuralLearning().learn(data(names, rows).create(network), nodes, options);
    }

    @Test
    public void pcFindsTheSkeletonAndOrientsTheCollider() {
        for (String d : new String[] {"D", "XD"}) {
            Network network = network("A", "B", "C", d);
            StructuralLearningOutput output = pc(network, collider(d.startsWith("X")));
            // The learner adds links to the network itself. A and B are independent but become
            // dependent given C, which is what lets A->C<-B be oriented as a collider.
            assertEquals(new TreeSet<String>(Arrays.asList("A->C", "B->C", "C->" + d)), links(network));
            assertEquals(3, output.getLinkOutputs().size());
            // C and D are strongly dependent: the smallest unconditional p-value is tiny
            assertTrue(((PCLinkOutput) output.getLinkOutputs().get(2)).getPValue() < 1e-10);
        }
    }

    @Test
    public void pcHonoursForbiddenAndRequiredLinksAndThrowsOnAnUnsatisfiableOne() {
        Network network = network("A", "B", "C", "D");
        Node a = network.getNodes().get("A", true);
        Node b = network.getNodes().get("B", true);
        Node c = network.getNodes().get("C", true);
        Node d = network.getNodes().get("D", true);
        // C-D is forbidden with IGNORE, while B->A is required with THROW_EXCEPTION even though A
        // and B are independent in the data, so the assertions check that constraints override the
        // data.
        pc(network, collider(false), new LinkConstraint(c, d, LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A, LinkConstraintFailureMode.IGNORE),
                new LinkConstraint(b, a, LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.THROW_EXCEPTION));
        TreeSet<String> links = links(network);
        assertTrue(links.contains("B->A"));
        assertFalse(links.contains("C->D") || links.contains("D->C"));

        network = network("A", "B", "C", "D");
        a = network.getNodes().get("A", true);
        b = network.getNodes().get("B", true);
        try {
            // A->B and B->A cannot both hold, so an IllegalStateException is expected; fail()
            // catches the case where learn returns normally.
            pc(network, collider(false), new LinkConstraint(a, b, LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.THROW_EXCEPTION),
                    new LinkConstraint(b, a, LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.THROW_EXCEPTION));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void chowLiuJoinsTheMostDependentPairsInATreeFromTheRoot() {
        // A a fair coin; B, C copies of A flipped with probability .05 and .1; D a copy of B flipped with .2
        Random random = new Random(2);
        Object[][] rows = new Object[CASES][];
        for (int i = 0; i < CASES; i++) {
            int a = bit(random, .5);
            int b = a ^ bit(random, .05);
            // B is derived from A and D from B, so the true tree is A-B, A-C, B-D; C is drawn
            // inline from A.
            rows[i] = new Object[] {a, b, a ^ bit(random, .1), b ^ bit(random, .2)};
        }
        // Nodes are listed in reverse while the columns are A, B, C, D, which exercises matching
        // by name rather than position.
        Network network = network("D", "C", "B", "A");
        ChowLiuStructuralLearningOptions options = new ChowLiuStructuralLearningOptions();
        // With A as root, every tree link is expected to point away from A.
        options.setRoot(network.getNodes().get("A", true));
        StructuralLearningOutput output = new ChowLiuStructuralLearning().learn(data(new String[] {"A", "B", "C", "D"}, rows).create(network),
                network.getNodes(), options);
        assertEquals(3, output.getLinkOutputs().size());
        // These three pairs carry the strongest dependence: C-D, for example, is linked only
        // through A and B with three flips, so it is weaker than B-D.
        assertEquals(new TreeSet<String>(Arrays.asList("A->B", "A->C", "B->D")), links(network));

        // a required D -> B, whose B lies on the root's side: only that link turns
        network = network("D", "C", "B", "A");
        options = new ChowLiuStructuralLearningOptions();
        options.setRoot(network.getNodes().get("A", true));
        options.getLinkConstraints().add(new LinkConstraint(network.getNodes().get("D", true), network.getNodes().get("B", true), LinkConstraintMethod.A_TO_B,
                LinkConstraintFailureMode.THROW_EXCEPTION));
        new ChowLiuStructuralLearning().learn(data(new String[] {"A", "B", "C", "D"}, rows).create(network), network.getNodes(), options);
        assertEquals(new TreeSet<String>(Arrays.asList("A->B", "A->C", "D->B")), links(network));
    }

    @Test
    public void featureSelectionFindsTheVariablesTheTargetDependsOn() {
        // T a fair coin; A, B copies of T flipped with probability .2 and .3; C an independent coin
        Random random = new Random(3);
        Object[][] rows = new Object[CASES][];
        for (int i = 0; i < CASES; i++) {
            int t = bit(random, .5);
            rows[i] = new Object[] {t, t ^ bit(random, .2), t ^ bit(random, .3), bit(random, .5)};
        }
        Network network = network("T", "A", "B", "C");
        FeatureSelectionOptions options = new FeatureSelectionOptions();
        // Without this flag the tests are not expected to carry the mutual information values
        // checked below.
        options.setMutualInformation(true);
        // Candidates are A, B, C (subList 1..4) and the target is T (index 0); tests are read back
        // in candidate order.
        List<FeatureSelectionTest> tests = FeatureSelection.detect(network.getVariables().subList(1, 4),
                data(new String[] {"T", "A", "B", "C"}, rows).create(network), network.getVariables().get(0), options).getTests();
        assertTrue(tests.get(0).isFeature(0.01));
        assertTrue(tests.get(1).isFeature(0.01));
        assertFalse(tests.get(2).isFeature(0.01));
        // mutual information of a fair coin and its copy flipped with probability p: 1 - H(p) bits
        for (int i = 0; i < 2; i++) {
            double p = .2 + .1 * i;
            // For p = .2, H is about 0.722, giving an expected 0.278 bits; for p = .3, H is about
            // 0.881, giving about 0.119 bits.
            double h = -(p * Math.log(p) + (1 - p) * Math.log(1 - p)) / Math.log(2);
            assertEquals(1 - h, tests.get(i).getMutualInformation(), 0.03);
        }
        // C is drawn independently of T, so its mutual information should be near zero.
        assertEquals(0, tests.get(2).getMutualInformation(), 0.01);
    }

    /** A a fair coin, B and C copies of A flipped with probability .1 and .2, D an independent coin. */
    private static DataTableEvidenceReaderCommandFactory fork() {
        Random random = new Random(4);
        Object[][] rows = new Object[CASES][];
        for (int i = 0; i < CASES; i++) {
            int a = bit(random, .5);
            // B and C depend on each other only through A, so a correct learner links each to A
            // and leaves B-C and D unlinked.
            rows[i] = new Object[] {a, a ^ bit(random, .1), a ^ bit(random, .2), bit(random, .5)};
        }
        return data(new String[] {"A", "B", "C", "D"}, rows);
    }

    /** The links between distinct pairs of nodes, without direction. */
    private static TreeSet<String> pairs(StructuralLearningOutput output) {
        TreeSet<String> pairs = new TreeSet<String>();
        for (LinkOutput linkOutput : output.getLinkOutputs()) {
            String from = linkOutput.getLink().getFrom().getName();
            String to = linkOutput.getLink().getTo().getName();
            // Ordering the names makes A->B and B->A both give the key "AB".
            pairs.add(from.compareTo(to) < 0 ? from + to : to + from);
        }
        return pairs;
    }

    @Test
    public void searchAddsTheSupportedLinksAndHonoursAForbiddenOne() {
        Network network = network("A", "B", "C", "D");
        StructuralLearningOutput output = new SearchStructuralLearning().learn(fork(), network.getNodes(), new SearchStructuralLearningOptions());
        assertEquals(new TreeSet<String>(Arrays.asList("AB", "AC")), pairs(output));
        // The search also adds its links to the network, not just to the output.
        assertEquals(2, network.getLinks().size());

        network = network("A", "B", "C", "D");
        SearchStructuralLearningOptions options = new SearchStructuralLearningOptions();
        // With A-C forbidden, only A-B is asserted to remain; D must still stay unlinked.
        options.getLinkConstraints().add(new LinkConstraint(network.getNodes().get("A", true), network.getNodes().get("C", true),
                LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A, LinkConstraintFailureMode.IGNORE));
        output = new SearchStructuralLearning().learn(fork(), network.getNodes(), options);
        assertFalse(pairs(output).contains("AC"));
        assertTrue(pairs(output).contains("AB"));
        // The check on the set's string form works because every other name is a single letter
        // other than D.
        assertFalse(pairs(output).toString().contains("D"));
    }

    @Test
    public void hierarchicalLearningGroupsDependentVariablesUnderLatentNodes() {
        // two independent causes G and H, each present with probability .2; A1..A3 copies of G and B1..B3
        // copies of H, each flipped with probability .1
        Random random = new Random(5);
        String[] names = {"A1", "A2", "A3", "B1", "B2", "B3"};
        Object[][] rows = new Object[CASES][];
        for (int i = 0; i < CASES; i++) {
            int g = bit(random, .2);
            int h = bit(random, .2);
            rows[i] = new Object[6];
            for (int k = 0; k < 6; k++) {
                // Columns 0..2 follow g and columns 3..5 follow h, each flipped independently.
                rows[i][k] = (k < 3 ? g : h) ^ bit(random, .1);
            }
        }
        Network network = network(names);
        List<Node> nodes = new ArrayList<Node>(network.getNodes());
        StructuralLearningOutput output = new HierarchicalStructuralLearning().learn(data(names, rows), nodes, new HierarchicalStructuralLearningOptions());
        // one latent parent for the A's and another for the B's
        assertEquals(6, output.getLinkOutputs().size());
        Node[] parents = new Node[6];
        for (int k = 0; k < 6; k++) {
            Node node = network.getNodes().get(names[k], true);
            assertEquals(1, node.getLinksIn().size());
            parents[k] = node.getLinksIn().get(0).getFrom();
            assertFalse(nodes.contains(parents[k]));
            // The learner is expected to put each child in a group named after its latent parent
            // plus " children".
            assertTrue(node.getGroups().contains(parents[k].getName() + " children"));
        }
        // These are identity comparisons: the A's share one parent node object, the B's another,
        // and the two differ.
        assertTrue(parents[0] == parents[1] && parents[1] == parents[2] && parents[3] == parents[4] && parents[4] == parents[5]);
        assertTrue(parents[0] != parents[3]);
    }
}
