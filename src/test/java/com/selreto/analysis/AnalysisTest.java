/*
 * Exercises four analysis routines: auto insight on a target state, enumeration of state
 * combinations, k-fold cross-validation and cluster-count detection. Each test computes its
 * expected values by hand, either from the same tables used to build the network or from the data
 * rows, and compares them with what the routines report. The cross-validation and cluster tests
 * read cases through a data-table reader factory that splits cases into partitions by the Id
 * column. The count helper tallies X states from such a partitioned reader for both learning and
 * testing.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReaderOptions;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;

public class AnalysisTest {

    /**
     * Prior of T over its two states.
     */
    private static final double[] PT = {0.3, 0.7};
    /**
     * Row r holds P(A | T = r); PB uses the same layout for the three states of B.
     */
    private static final double[][] PA = {{0.9, 0.1}, {0.2, 0.8}};
    private static final double[][] PB = {{0.5, 0.3, 0.2}, {0.1, 0.1, 0.8}};

    /**
     * Writes the values in the table's index order. With a single parent, row r fills the entries
     * for parent state r.
     */
    private static void set(Node node, double[]... rows) {
        Table table = node.newDistribution().getTable();
        int i = 0;
        for (double[] row : rows) {
            for (double v : row) {
                table.set(i++, v);
            }
        }
        node.setDistribution(table);
    }

    /** T with children A and B; C independent of them. */
    private static Network network() {
        Network network = new Network();
        Node t = new Node("T", 2);
        Node a = new Node("A", 2);
        Node b = new Node("B", 3);
        Node c = new Node("C", 2);
        // C gets no links, so it stays independent of T, A and B.
        for (Node n : new Node[] {t, a, b, c}) {
            network.getNodes().add(n);
        }
        network.getLinks().add(new Link(t, a));
        network.getLinks().add(new Link(t, b));
        set(t, PT);
        set(a, PA);
        set(b, PB);
        set(c, new double[] {0.4, 0.6});
        return network;
    }

    @Test
    public void autoInsightGivesLiftAndDifferenceForEachState() throws Exception {
        Network network = network();
        Variable t = network.getVariables().get("T");
        List<Variable> tests = Arrays.asList(network.getVariables().get("A"), network.getVariables().get("C"));
        AutoInsightOptions options = new AutoInsightOptions();
        options.setInferenceFactory(new RelevanceTreeInferenceFactory());
        options.setKLDivergence(true);
        // Runs once with no evidence and once with B observed in state 2.
        for (Integer b : new Integer[] {null, 2}) {
            Evidence evidence = null;
            // P(T = t0 | evidence): the prior, or with B = b2 observed
            double pt0 = PT[0];
            if (b != null) {
                evidence = new DefaultEvidence(network);
                evidence.setState(network.getVariables().get("B"), b);
                // Bayes' rule. For b = 2 this is 0.3 * 0.2 / (0.3 * 0.2 + 0.7 * 0.8) = 0.06 /
                // 0.62, about 0.097.
                pt0 = PT[0] * PB[0][b] / (PT[0] * PB[0][b] + PT[1] * PB[1][b]);
            }
            AutoInsightOutput output = AutoInsight.calculate(t.getStates().get(0), tests, evidence, options);
            assertEquals(pt0, output.getTargetProbability(), 1e-12);
            AutoInsightVariableOutput a = output.getVariableOutputs().get(0);
            // Each variable output points back at the list that holds it, as each state output
            // does below.
            assertSame(output.getVariableOutputs(), a.getParent());
            for (int s = 0; s < 2; s++) {
                AutoInsightStateOutput state = a.getStateOutputs().get(s);
                assertSame(a.getStateOutputs(), state.getParent());
                // A depends on the evidence only through T: P(a | t0) and P(a | t1) stay
                double ps = pt0 * PA[0][s] + (1 - pt0) * PA[1][s];
                assertEquals(ps, state.getProbability(), 1e-12);
                assertEquals(PA[0][s], state.getProbabilityGivenTarget(), 1e-12);
                // Bayes' rule for P(t0 | A = s) under the current evidence.
                assertEquals(PA[0][s] * pt0 / ps, state.getProbabilityTargetGivenThis(), 1e-12);
                // T is binary, so "not t0" is t1, and difference and lift compare P(a | t0) with
                // P(a | t1). For s = 0 the lift is 0.9 / 0.2 = 4.5.
                assertEquals(PA[0][s] - PA[1][s], state.getDifference(), 1e-12);
                assertEquals(PA[0][s] / PA[1][s], state.getLift(), 1e-12);
            }
            // KL(P(A | not t0) || P(A | t0))
            double kl = PA[1][0] * Math.log(PA[1][0] / PA[0][0]) + PA[1][1] * Math.log(PA[1][1] / PA[0][1]);
            assertEquals(kl, a.getKLDivergence(), 1e-12);
            // C has the same distribution under both states of T, so the test expects difference
            // 0, lift 1 and divergence 0.
            AutoInsightStateOutput c0 = output.getVariableOutputs().get(1).getStateOutputs().get(0);
            assertEquals(0.0, c0.getDifference(), 1e-12);
            assertEquals(1.0, c0.getLift(), 1e-12);
            assertEquals(0.0, output.getVariableOutputs().get(1).getKLDivergence(), 1e-12);
        }
    }

    @Test
    public void combinationsVisitEveryCombinationOnceInOrder() {
        final List<String> seen = new ArrayList<String>();
        CombinationAction record = new CombinationAction() {
            @Override
            public void execute(Integer[] states) {
                seen.add(Arrays.toString(states));
            }
        };
        CombinationOptions options = new CombinationOptions();
        // Combinations come in odometer order with the last variable changing fastest, 2 * 3 = 6
        // of them.
        Combinations.enumerate(Arrays.asList(new Variable("X", 2), new Variable("Y", 3)), record, options);
        assertEquals(Arrays.asList("[0, 0]", "[0, 1]", "[0, 2]", "[1, 0]", "[1, 1]", "[1, 2]"), seen);

        seen.clear();
        options.setEnumerateMissing(true);
        // With missing values enabled, each position also takes null before its states, giving 3 *
        // 3 = 9 tuples. The all-null tuple is left out, so 8 remain.
        Combinations.enumerate(new int[] {2, 2}, record, options);
        assertEquals(Arrays.asList("[null, 0]", "[null, 1]", "[0, null]", "[0, 0]", "[0, 1]", "[1, null]", "[1, 0]", "[1, 1]"), seen);

        seen.clear();
        options.setEnumerateAllMissing(true);
        // Also enumerating all missing keeps the all-null tuple: (1 + 1) * (1 + 1) * (2 + 1) = 12.
        Combinations.enumerate(new int[] {1, 1, 2}, record, options);
        assertEquals(Arrays.asList("[null, null, null]", "[null, null, 0]", "[null, null, 1]", "[null, 0, null]", "[null, 0, 0]", "[null, 0, 1]",
                "[0, null, null]", "[0, null, 0]", "[0, null, 1]", "[0, 0, null]", "[0, 0, 0]", "[0, 0, 1]"), seen);
    }

    @Test
    public void kFoldLearnsOnTheOtherFoldsAndTestsOnItsOwn() {
        final Network network = new Network();
        network.getNodes().add(new Node("X", 2));
        final Variable x = network.getVariables().get("X");
        // case i has X = 1 when i is 0 or a multiple of 3 or 4
        final int[] states = {1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0};
        DataTable table = new DataTable();
        table.getColumns().add("Id", Integer.class);
        table.getColumns().add("X", Integer.class);
        for (int i = 0; i < states.length; i++) {
            table.getRows().add(i, states[i]);
        }
        // The factory reads column X by state index and splits cases by the Id column. count
        // passes the partitioning straight to it, so learn and test each see only the cases their
        // partitioning selects.
        final DataTableEvidenceReaderCommandFactory factory = new DataTableEvidenceReaderCommandFactory(table, new ReaderOptions("Id"), ColumnValueType.INDEX, "Id");
        final int folds = 3;
        // Runs three folds; the result array is asserted to hold one score.
        CrossValidationScore[] scores = CrossValidation.kFold(folds, 1, new CrossValidationActions() {
            @Override
            public CrossValidationNetwork learn(DataPartitioning partitioning) {
                // maximum likelihood P(X = 1) over the training cases
                double[] counts = count(factory, network, partitioning, folds);
                Network learned = network.copy();
                Table p = learned.getNodes().get(0).newDistribution().getTable();
                p.copyFrom(new double[] {counts[0] / (counts[0] + counts[1]), counts[1] / (counts[0] + counts[1])});
                learned.getNodes().get(0).setDistribution(p);
                return new DefaultCrossValidationNetwork(learned);
            }

            @Override
            public CrossValidationTestResult[] test(DataPartitioning partitioning, CrossValidationNetwork learned) {
                double[] counts = count(factory, network, partitioning, folds);
                Table p = learned.getNetwork().getNodes().get(0).getDistribution().getTable();
                // Log-likelihood of the tested cases under the learned P(X). It is passed twice to
                // the test result, together with the case count.
                double ll = counts[0] * Math.log(p.get(0)) + counts[1] * Math.log(p.get(1));
                return new CrossValidationTestResult[] {new DefaultCrossValidationTestResult(counts[0] + counts[1], ll, ll)};
            }

            @Override
            public CrossValidationScore combine(int metric, CrossValidationTestResult[] results) {
                assertEquals(folds, results.length);
                // Sums the per-fold results without weighting, matching the plain sum built into
                // expected below.
                return new DefaultCrossValidationScore(CrossValidation.combine(Arrays.asList(results), CrossValidationCombineMethod.UNWEIGHTED_SUM));
            }
        });
        // Recomputes the score with case i in fold i % 3. For fold 0, test cases 0, 3, 6 and 9 all
        // have X = 1, and two of the eight training cases have X = 1. So p1 = 0.25 and the fold
        // adds 4 * ln 0.25.
        double expected = 0;
        for (int fold = 0; fold < folds; fold++) {
            int[] train = new int[2];
            int[] test = new int[2];
            for (int i = 0; i < states.length; i++) {
                (i % folds == fold ? test : train)[states[i]]++;
            }
            double p1 = train[1] / (double) (train[0] + train[1]);
            expected += test[0] * Math.log(1 - p1) + test[1] * Math.log(p1);
        }
        assertEquals(1, scores.length);
        assertEquals(expected, scores[0].getScore(), 1e-12);
    }

    @Test
    public void clusterCountPrefersTheNumberOfClustersInTheData() {
        // A and B depend on each other only through a hidden cluster of two states
        Random random = new Random(3);
        DataTable table = new DataTable();
        table.getColumns().add("Id", Integer.class);
        table.getColumns().add("A", Integer.class);
        table.getColumns().add("B", Integer.class);
        for (int i = 0; i < 240; i++) {
            // Each case first picks a hidden cluster, then draws A and B independently given it;
            // the cluster itself is not stored in the table.
            int cluster = random.nextInt(2);
            table.getRows().add(i, draw(random, cluster), draw(random, cluster));
        }
        final DataTableEvidenceReaderCommandFactory factory = new DataTableEvidenceReaderCommandFactory(table, new ReaderOptions("Id"), ColumnValueType.INDEX, "Id");
        Network network = new Network();
        Node c = new Node("C", 2);
        network.getNodes().add(c);
        for (String name : new String[] {"A", "B"}) {
            Node child = new Node(name, 3);
            network.getNodes().add(child);
            network.getLinks().add(new Link(c, child));
        }
        // Tries one and two states for the cluster variable C, creating readers and learning
        // parameters through the actions.
        ClusterCountOutput output = ClusterCount.detect(network, c.getVariables().get(0), Arrays.asList(1, 2), new ClusterCountActions() {
            @Override
            public EvidenceReaderCommand createEvidenceReaderCommand(Network network, DataPartitioning partitioning) {
                // Splits the cases into four partitions.
                return factory.createPartitioned(network, partitioning, 4);
            }

            @Override
            public void learn(Network network, EvidenceReaderCommand command) {
                new ParameterLearning(network, new RelevanceTreeInferenceFactory()).learn(command, new ParameterLearningOptions());
            }
        }, new ClusterCountOptions());
        // Two clusters should rank best. The scores list keeps the order of the requested counts,
        // so index 0 holds count 1 and its score is lower.
        assertEquals(2, output.getBestToWorst().get(0).getClusterCount());
        assertEquals(1, output.getScores().get(0).getClusterCount());
        assertTrue(output.getScores().get(1).getScore() > output.getScores().get(0).getScore());
    }

    /** State 0 with probability 0.8 in cluster 0, state 2 with probability 0.8 in cluster 1. */
    private static int draw(Random random, int cluster) {
        // For cluster 0, u < 0.8 gives 0, u in [0.8, 0.9) gives 1 and otherwise 2. Cluster 1
        // mirrors this with 0 and 2 swapped.
        double u = random.nextDouble();
        return u < 0.8 ? 2 * cluster : u < 0.9 ? 1 : 2 - 2 * cluster;
    }

    /**
     * Reads the selected cases one by one into a single reused evidence and counts X's state
     * index, closing the reader before returning.
     */
    private static double[] count(DataTableEvidenceReaderCommandFactory factory, Network network, DataPartitioning partitioning, int folds) {
        double[] counts = new double[2];
        EvidenceReader reader = factory.createPartitioned(network, partitioning, folds).executeReader();
        Evidence evidence = new DefaultEvidence(network);
        while (reader.read(evidence, new DefaultReadOptions())) {
            counts[evidence.getState(network.getVariables().get("X"))]++;
        }
        reader.close();
        return counts;
    }
}
