/*
 * Enumerates the joint distribution of a five-node discrete network with a loop and checks the
 * engines against it. The engines are relevance tree, variable elimination and, with a tolerance,
 * loopy belief. Helpers build the joint as the product of table entries, sum it under fixed states
 * for one or two target nodes, and normalize the result. The constructor fills every table before
 * any test runs. Each test then compares marginals, joints, tail conditionals, log-likelihood,
 * most probable explanation, retracted query evidence, comparisons, distances, conflict and tree
 * width with numbers taken from that joint.
 */
package com.selreto.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.selreto.CLGaussian;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;

/**
 * Exact inference on a five-node discrete network with a loop (A -> B -> C, A -> C, C -> D,
 * B -> E); every expected number is worked out by enumerating the joint distribution.
 */
public class InferenceTest {

    /**
     * The state counts of A to E in order; the joint index and the helpers take a node's position
     * here as its number.
     */
    private static final int[] STATES = {2, 3, 2, 2, 2};
    private static final int A = 0, B = 1, C = 2, D = 3, E = 4;
    private static final double EPS = 1e-9;

    private final Network network = new Network("net");
    private final Node[] nodes = new Node[5];

    public InferenceTest() {
        for (int i = 0; i < 5; i++) {
            // Names are the single letters A to E, one per node, in the order of STATES.
            nodes[i] = new Node("ABCDE".substring(i, i + 1), STATES[i]);
            network.getNodes().add(nodes[i]);
        }
        int[][] links = {{A, B}, {B, C}, {A, C}, {C, D}, {B, E}};
        for (int[] l : links) {
            network.getLinks().add(new Link(nodes[l[0]], nodes[l[1]]));
        }
        // every table gets distinct, irregular values, normalized over the node's own states
        for (int i = 0; i < 5; i++) {
            Table t = nodes[i].newDistribution().getTable();
            // own is the position of the node's own variable among the table's sorted variables,
            // found through its strides.
            int own = t.getSortedVariables().indexOf(variable(i), null);
            double[] sums = new double[t.size()];
            for (int k = 0; k < t.size(); k++) {
                // Raw values are 1 + ((7k + 3i) mod 5), so each is between 1 and 5 and none is
                // zero. For k = 2 and i = 1 the value is 1 + (17 mod 5) = 3.
                t.set(k, 1 + ((k * 7 + i * 3) % 5));
                // Taking away own state times its stride gives the index with the own state set to
                // 0. Every entry that differs only in the node's own state therefore adds into the
                // same slot. For a stride of 1 and 3 own states, k = 4 has own state 1 and goes to
                // slot 3.
                sums[k - ((k / t.stateRepeat(own)) % STATES[i]) * t.stateRepeat(own)] += t.get(k);
            }
            for (int k = 0; k < t.size(); k++) {
                // Dividing by the shared slot makes each parent configuration sum to 1 over the
                // node's own states.
                t.set(k, t.get(k) / sums[k - ((k / t.stateRepeat(own)) % STATES[i]) * t.stateRepeat(own)]);
            }
            nodes[i].setDistribution(t);
        }
    }

    private Variable variable(int node) {
        return nodes[node].getVariables().get(0);
    }

    /** The state of node in joint index k. */
    private static int state(int k, int node) {
        for (int i = 4; i > node; i--) {
            k /= STATES[i];
        }
        return k % STATES[node];
    }

    /** The joint distribution, by enumeration: the product of every node's table entry. */
    private double[] joint() {
        // 2 * 3 * 2 * 2 * 2 = 48 joint states.
        double[] p = new double[2 * 3 * 2 * 2 * 2];
        for (int k = 0; k < p.length; k++) {
            p[k] = 1;
            for (int i = 0; i < 5; i++) {
                Table t = nodes[i].getDistribution().getTable();
                int index = 0;
                for (int v = 0; v < t.getSortedVariables().size(); v++) {
                    // Each table variable is mapped to its joint position through its node's
                    // index, and its state in k is weighted by the table's own stride. This works
                    // whatever order the table sorts its variables in.
                    index += t.stateRepeat(v) * state(k, t.getSortedVariables().get(v).getVariable().getNode().getIndex());
                }
                p[k] *= t.get(index);
            }
        }
        return p;
    }

    /** Sums p over the joint states that agree with fixed (-1 is free), by the states of the target nodes. */
    private static double[] sum(double[] p, int[] fixed, int... target) {
        // One target gives a vector over its states; two targets give a flat array with the first
        // target slowest.
        double[] result = new double[target.length == 1 ? STATES[target[0]] : STATES[target[0]] * STATES[target[1]]];
        for (int k = 0; k < p.length; k++) {
            boolean agrees = true;
            for (int i = 0; i < 5; i++) {
                // A free node is -1 and matches any state; the other nodes must equal their fixed
                // state for the entry to count.
                agrees &= fixed[i] < 0 || state(k, i) == fixed[i];
            }
            if (agrees) {
                // For targets A and D, A = 1 with D = 0 goes to slot 1 * 2 + 0 = 2.
                result[target.length == 1 ? state(k, target[0]) : state(k, target[0]) * STATES[target[1]] + state(k, target[1])] += p[k];
            }
        }
        return result;
    }

    /**
     * Divides a copy by its total; an all-zero vector gives NaN entries, since 0.0 / 0.0 is NaN.
     */
    private static double[] normalized(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x;
        }
        double[] r = v.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] /= s;
        }
        return r;
    }

    private static void assertTable(double[] expected, Table actual) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], actual.get(i), EPS);
        }
    }

    /** Marginals with no evidence, with hard evidence on two nodes, with soft evidence, and a joint over two variables. */
    private void checkQueries(Inference inference) throws Exception {
        // The options of one engine and the output of the other are passed to both engines, which
        // the engines accept.
        QueryOptions options = new RelevanceTreeQueryOptions();
        QueryOutput output = new VariableEliminationQueryOutput();
        Table[] marginals = new Table[5];
        for (int i = 0; i < 5; i++) {
            marginals[i] = new Table(variable(i));
            inference.getQueryDistributions().add(marginals[i]);
        }
        // The table of A and D is indexed with A slowest, matching sum(p, free, A, D).
        Table joint = new Table(Arrays.asList(new VariableContext(variable(A)), new VariableContext(variable(D))));
        inference.getQueryDistributions().add(joint);
        double[] p = joint();
        int[] free = {-1, -1, -1, -1, -1};

        // With no evidence the raw sums are the marginals, since every table is normalized and the
        // joint sums to 1.
        inference.query(options, output);
        for (int i = 0; i < 5; i++) {
            assertTable(sum(p, free, i), marginals[i]);
        }
        assertTable(sum(p, free, A, D), joint);

        inference.getEvidence().setState(variable(D), 1);
        inference.getEvidence().setState(variable(E), 0);
        inference.query(options, output);
        // This array mirrors the evidence D = 1, E = 0, so the sums are proportional to the
        // posterior.
        int[] fixed = {-1, -1, -1, 1, 0};
        // Only A, B and C are compared with sums; D is checked as a point mass just below, and E
        // is not checked.
        for (int i = 0; i < 3; i++) {
            assertTable(normalized(sum(p, fixed, i)), marginals[i]);
        }
        assertTable(new double[] {0, 1}, marginals[D]);
        assertTable(normalized(sum(p, fixed, A, D)), joint);

        inference.getEvidence().clear();
        inference.getEvidence().setStates(variable(B), new double[] {0.2, 1, 0.5});
        inference.query(options, output);
        // Soft evidence multiplies every joint entry by the likelihood of its B state, and
        // normalizing then gives the posterior.
        double[] soft = p.clone();
        for (int k = 0; k < p.length; k++) {
            soft[k] *= new double[] {0.2, 1, 0.5}[state(k, B)];
        }
        for (int i = 0; i < 5; i++) {
            assertTable(normalized(sum(soft, free, i)), marginals[i]);
        }
        assertTable(normalized(sum(soft, free, A, D)), joint);
    }

    @Test
    public void relevanceTreeAnswersMarginalsAndJointQueries() throws Exception {
        checkQueries(new RelevanceTreeInference(network));
    }

    @Test
    public void variableEliminationGivesTheSameAnswers() throws Exception {
        checkQueries(new VariableEliminationInference(network));
    }

    @Test
    public void logLikelihoodOfTheEvidenceAndOfEachQuery() throws Exception {
        // e holds P(A, D=1, E=0), so e[0] + e[1] is the probability of the evidence.
        double[] e = sum(joint(), new int[] {-1, -1, -1, 1, 0}, A);
        double expected = Math.log(e[0] + e[1]);
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            QueryDistribution query = inference.getQueryDistributions().add(new Table(variable(B)));
            // The query is asked for its own log-likelihood, which equals the overall one here
            // since no evidence is retracted.
            query.setQueryLogLikelihood(true);
            inference.getEvidence().setState(variable(D), 1);
            inference.getEvidence().setState(variable(E), 0);
            QueryOptions options = new VariableEliminationQueryOptions();
            options.setLogLikelihood(true);
            QueryOutput output = new VariableEliminationQueryOutput();
            inference.query(options, output);
            assertEquals(expected, output.getLogLikelihood(), EPS);
            assertEquals(expected, query.getLogLikelihood(), EPS);
        }
    }

    @Test
    public void maxPropagationGivesTheMostProbableExplanation() throws Exception {
        double[] p = joint();
        int best = -1;
        for (int k = 0; k < p.length; k++) {
            // best is the most probable joint state among those with E = 1, the evidence below.
            if (state(k, E) == 1 && (best < 0 || p[k] > p[best])) {
                best = k;
            }
        }
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            Table[] marginals = new Table[4];
            for (int i = 0; i < 4; i++) {
                marginals[i] = new Table(variable(i));
                inference.getQueryDistributions().add(marginals[i]);
            }
            inference.getEvidence().setState(variable(E), 1);
            QueryOptions options = new RelevanceTreeQueryOptions();
            options.setPropagation(PropagationMethod.MAX);
            options.setLogLikelihood(true);
            QueryOutput output = new RelevanceTreeQueryOutput();
            inference.query(options, output);
            // Under max propagation the log-likelihood is the log of that single best joint
            // probability, not of a sum.
            assertEquals(Math.log(p[best]), output.getLogLikelihood(), EPS);
            for (int i = 0; i < 4; i++) {
                // each state scores the best joint state that has it, relative to the best of all
                double[] expected = new double[STATES[i]];
                for (int k = 0; k < p.length; k++) {
                    if (state(k, E) == 1) {
                        // Each state's score is the largest ratio to the best probability among
                        // joint states that have it, so the best state's own states score 1.
                        expected[state(k, i)] = Math.max(expected[state(k, i)], p[k] / p[best]);
                    }
                }
                assertTable(expected, marginals[i]);
                assertEquals(1.0, marginals[i].get(state(best, i)), EPS);
            }
        }
    }

    @Test
    public void queryEvidenceIsRetainedOrRetracted() throws Exception {
        // With D's evidence retracted, D's answer is P(D | E=0), and its log-likelihood is that of
        // E = 0 alone.
        double[] retracted = normalized(sum(joint(), new int[] {-1, -1, -1, -1, 0}, D));
        double logRetracted = Math.log(sum(joint(), new int[] {-1, -1, -1, -1, 0}, E)[0]);
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            Table d = new Table(variable(D));
            QueryDistribution query = inference.getQueryDistributions().add(d);
            query.setQueryLogLikelihood(true);
            inference.getEvidence().setState(variable(D), 1);
            inference.getEvidence().setState(variable(E), 0);
            QueryOptions options = new VariableEliminationQueryOptions();
            // In the default mode the evidence on D is kept, so D's answer is a point mass on
            // state 1.
            inference.query(options, new VariableEliminationQueryOutput());
            assertTable(new double[] {0, 1}, d);

            options.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE);
            inference.query(options, new VariableEliminationQueryOutput());
            assertTable(retracted, d);
            assertEquals(logRetracted, query.getLogLikelihood(), EPS);
            // Retraction holds only for the query; the evidence set still holds hard evidence on
            // D.
            assertEquals(EvidenceType.HARD, inference.getEvidence().getEvidenceType(variable(D), null));
        }
    }

    @Test
    public void impossibleEvidenceIsReported() throws Exception {
        Table d = nodes[D].newDistribution().getTable();
        // Every entry for D = 1 is zero, so the evidence D = 1 has probability zero.
        d.copyFrom(new double[] {1, 0, 1, 0});
        nodes[D].setDistribution(d);
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            inference.getQueryDistributions().add(new Table(variable(B)));
            inference.getEvidence().setState(variable(D), 1);
            try {
                inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
                fail();
            } catch (InconsistentEvidenceException expected) {
                // P(D = 1) is 0
            }
        }
    }

    @Test
    public void theExactFactoriesMakeWorkingEngines() throws Exception {
        // The expected answer is P(C | A=1).
        double[] expected = normalized(sum(joint(), new int[] {1, -1, -1, -1, -1}, C));
        for (InferenceFactory factory : new InferenceFactory[] {new RelevanceTreeInferenceFactory(), new VariableEliminationInferenceFactory()}) {
            Inference inference = factory.createInferenceEngine(network);
            Table c = new Table(variable(C));
            inference.getQueryDistributions().add(c);
            inference.getEvidence().setState(variable(A), 1);
            // Each factory supplies the engine, options and output that are used together here.
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());
            assertTable(expected, c);
        }
    }

    @Test
    public void loopyBeliefComesCloseToTheExactMarginals() throws Exception {
        InferenceFactory factory = new LoopyBeliefInferenceFactory();
        Inference inference = factory.createInferenceEngine(network);
        // the joint of the two evidence variables, queried first, is answered by the evidence alone
        Table de = new Table(Arrays.asList(new VariableContext(variable(D)), new VariableContext(variable(E))));
        inference.getQueryDistributions().add(de);
        Table[] marginals = new Table[3];
        for (int i = 0; i < 3; i++) {
            marginals[i] = new Table(variable(i));
            inference.getQueryDistributions().add(marginals[i]);
        }
        inference.getEvidence().setState(variable(D), 1);
        inference.getEvidence().setState(variable(E), 0);
        LoopyBeliefQueryOutput output = (LoopyBeliefQueryOutput) factory.createQueryOutput();
        // options of another engine give the default tolerance
        inference.query(new VariableEliminationQueryOptions(), output);
        for (int i = 0; i < 3; i++) {
            double[] exact = normalized(sum(joint(), new int[] {-1, -1, -1, 1, 0}, i));
            for (int k = 0; k < exact.length; k++) {
                // Loopy belief is approximate on this looped network, so a tolerance of 0.01 is
                // used rather than EPS.
                assertEquals(exact[k], marginals[i].get(k), 0.01);
            }
        }
        for (int k = 0; k < 4; k++) {
            // With D slowest, slot 2 is D = 1, E = 0, the observed pair.
            assertEquals(k == 2 ? 1 : 0, de.get(k), 0);
        }
        // the first sweep moves the messages away from uniform, so one sweep cannot converge
        assertTrue(output.getIterations() > 1);
    }

    @Test
    public void tailQueryGivesTheConditionalDistribution() throws Exception {
        // ab is P(A, B, D=1) with A slowest and b is P(B, D=1), so slot k of the tail table is P(A
        // | B=k%3, D=1).
        double[] ab = sum(joint(), new int[] {-1, -1, -1, 1, -1}, A, B);
        double[] b = sum(joint(), new int[] {-1, -1, -1, 1, -1}, B);
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            Table tail = new Table(Arrays.asList(new VariableContext(variable(A)), new VariableContext(variable(B), HeadTail.TAIL)));
            inference.getQueryDistributions().add(tail);
            inference.getEvidence().setState(variable(D), 1);
            inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
            for (int k = 0; k < 6; k++) {
                assertEquals(ab[k] / b[k % 3], tail.get(k), EPS);
            }
        }
    }

    @Test
    public void comparisonAndDistanceAgainstBaseEvidence() throws Exception {
        double[] p = joint();
        int[] free = {-1, -1, -1, -1, -1}, base = {-1, -1, -1, 1, -1};
        // The current answers have no evidence and the base answers have D = 1; a difference is
        // current minus base.
        double[] pb = sum(p, free, B), bb = normalized(sum(p, base, B));
        double[] pc = sum(p, free, C), bc = normalized(sum(p, base, C));
        // The divergence of the base from the current answer over C.
        double kl = bc[0] * Math.log(bc[0] / pc[0]) + bc[1] * Math.log(bc[1] / pc[1]);
        DefaultEvidence baseEvidence = new DefaultEvidence(network);
        baseEvidence.setState(variable(D), 1);
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            Table tb = new Table(variable(B)), tc = new Table(variable(C));
            inference.getQueryDistributions().add(tb).setComparison(QueryComparison.DIFFERENCE);
            QueryDistribution qc = inference.getQueryDistributions().add(tc);
            qc.setComparison(QueryComparison.LIFT);
            qc.setQueryDistance(QueryDistance.K_L_DIVERGENCE);
            inference.setBaseEvidence(baseEvidence);
            inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
            for (int k = 0; k < 3; k++) {
                assertEquals(pb[k] - bb[k], tb.get(k), EPS);
            }
            // Lift divides current by base, state by state.
            assertTable(new double[] {pc[0] / bc[0], pc[1] / bc[1]}, tc);
            // KL(base || current), taken before the lift replaces the values
            assertEquals(kl, qc.getDistance(), EPS);
        }
        // loopy belief answers a root with no evidence from its table alone, then still compares
        Inference loopy = new LoopyBeliefInference(network);
        Table ta = new Table(variable(A));
        loopy.getQueryDistributions().add(ta).setComparison(QueryComparison.DIFFERENCE);
        loopy.setBaseEvidence(baseEvidence);
        loopy.query(new LoopyBeliefQueryOptions(), new LoopyBeliefQueryOutput());
        // A's table is 1 and 3 before normalizing, so P(A=0) = 0.25. The base value comes from
        // loopy belief under D = 1, hence the looser tolerance.
        assertEquals(0.25 - normalized(sum(p, base, A))[0], ta.get(0), 0.001);
    }

    @Test
    public void tailQueriesAreComparedOnTheConditionalAgainstBaseEvidence() throws Exception {
        double[] p = joint();
        // The current evidence is E = 1 and the base evidence is D = 1, each on its own.
        int[] evidence = {-1, -1, -1, -1, 1}, base = {-1, -1, -1, 1, -1};
        double[] ec = normalized(sum(p, evidence, C)), bc = normalized(sum(p, base, C));
        double[] eab = sum(p, evidence, A, B), eb = sum(p, evidence, B), bab = sum(p, base, A, B), bb = sum(p, base, B);
        double kl = 0;
        for (int k = 0; k < 6; k++) {
            // The distance of a tail query adds base times the log ratio of the conditional P(A |
            // B) over all six (A, B) cells, without weighting the B columns by P(B).
            kl += bab[k] / bb[k % 3] * Math.log(bab[k] / bb[k % 3] / (eab[k] / eb[k % 3]));
        }
        DefaultEvidence baseEvidence = new DefaultEvidence(network);
        baseEvidence.setState(variable(D), 1);
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            Table tc = new Table(variable(C));
            Table tail = new Table(Arrays.asList(new VariableContext(variable(A)), new VariableContext(variable(B), HeadTail.TAIL)));
            inference.getQueryDistributions().add(tc).setComparison(QueryComparison.DIFFERENCE);
            QueryDistribution query = inference.getQueryDistributions().add(tail);
            query.setComparison(QueryComparison.DIFFERENCE);
            query.setQueryDistance(QueryDistance.K_L_DIVERGENCE);
            inference.getEvidence().setState(variable(E), 1);
            inference.setBaseEvidence(baseEvidence);
            inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
            assertTable(new double[] {ec[0] - bc[0], ec[1] - bc[1]}, tc);
            for (int k = 0; k < 6; k++) {
                // Both sides of the difference are conditionals P(A | B) rather than joints.
                assertEquals(eab[k] / eb[k % 3] - bab[k] / bb[k % 3], tail.get(k), EPS);
            }
            assertEquals(kl, query.getDistance(), EPS);
        }
    }

    @Test
    public void distanceBetweenGaussians() throws Exception {
        // X given D = 1 is N(5, 9); with no evidence X is the mixture of N(1, 4) and N(5, 9) with
        // weights 0.3 and 0.7, whose mean and variance follow
        GaussianInferenceTest hybrid = new GaussianInferenceTest();
        // The mixture has mean 0.3 + 3.5 = 3.8 and variance 1.5 + 23.8 - 14.44 = 10.86.
        double mean = 0.3 * 1 + 0.7 * 5, variance = 0.3 * (4 + 1) + 0.7 * (9 + 25) - mean * mean;
        // KL(N(5, 9) || N(3.8, 10.86)), the divergence of the base from the current answer, from
        // the closed form for two Gaussians.
        double kl = (9 / variance + (mean - 5) * (mean - 5) / variance - 1 + Math.log(variance / 9)) / 2;
        DefaultEvidence base = new DefaultEvidence(hybrid.network);
        base.setState(hybrid.d, 1);
        for (Inference inference : new Inference[] {new RelevanceTreeInference(hybrid.network), new VariableEliminationInference(hybrid.network)}) {
            QueryDistribution query = inference.getQueryDistributions().add(new CLGaussian(hybrid.x));
            query.setQueryDistance(QueryDistance.K_L_DIVERGENCE);
            inference.setBaseEvidence(base);
            inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
            assertEquals(kl, query.getDistance(), EPS);
        }
    }

    @Test
    public void conflictComparesTheEvidencePriorsWithTheirJoint() throws Exception {
        double[] p = joint();
        int[] free = {-1, -1, -1, -1, -1};
        double[] e = sum(p, new int[] {-1, -1, -1, 1, 0}, A);
        // The conflict is log(P(D=1) P(E=0) / P(D=1, E=0)); it is positive when the two findings
        // are less likely together than apart.
        double expected = Math.log(sum(p, free, D)[1] * sum(p, free, E)[0] / (e[0] + e[1]));
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            inference.getQueryDistributions().add(new Table(variable(A)));
            inference.getEvidence().setState(variable(D), 1);
            inference.getEvidence().setState(variable(E), 0);
            QueryOptions options = new RelevanceTreeQueryOptions();
            // Conflict is computed only when the options ask for it.
            options.setConflict(true);
            QueryOutput output = new RelevanceTreeQueryOutput();
            inference.query(options, output);
            assertEquals(expected, output.getConflict(), EPS);
        }
    }

    @Test
    public void treeQueryReportsTheLargestCluster() {
        // D needs A, B, C and D: the largest cluster {A, B, C} has 2 * 3 * 2 states; E needs only
        // A, B and E, whose clusters have 6
        int[] query = {D, E};
        // The width is the state count of the largest cluster minus one: 12 - 1 = 11 for D, and 6
        // - 1 = 5 for E.
        double[] width = {11, 5};
        for (int i = 0; i < 2; i++) {
            QueryDistributionCollection queries = new DefaultQueryDistributionCollection(network);
            queries.add(new Table(variable(query[i])));
            // Each node gets a new query collection and empty evidence, so the tree is built for
            // that single query.
            assertEquals(width[i], TreeQuery.query(network, queries, new DefaultEvidence(network), new TreeQueryOptions()).getTreeWidth(), 0);
        }
    }
}
