/*
 * Tests parameter learning on small data sets built in the test, each handed to the learner as an
 * evidence reader command over in-memory data tables. Helpers build networks from nodes and parent
 * links, a case table led by an Id column and, for temporal data, a second table of Id, Time and
 * one temporal column joined to the cases by Id. The tests cover closed-form answers for complete
 * discrete, Gaussian and CLG data and for a dynamic chain, EM that never lowers the log-likelihood
 * with missing or latent values, priors and initialization settings, stopping, cancellation, and
 * the limits of 2000 cases and 200 time steps.
 */
package com.selreto.learning.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.ReaderOptions;
import com.selreto.data.TemporalReaderOptions;
import com.selreto.data.TimeValueType;
import com.selreto.data.VariableReference;
import com.selreto.inference.RelevanceTreeInference;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeQueryOptions;
import com.selreto.inference.RelevanceTreeQueryOutput;
import com.selreto.inference.VariableEliminationInferenceFactory;

/**
 * Parameter learning on data made here; expected values are worked out from the data by hand.
 */
public class ParameterLearningTest {

    /** Counts of (A, B): A has 2 states, B 3. */
    private static final int[][] COUNTS = {{30, 20, 10}, {5, 15, 20}};

    /**
     * Adds the node and one link from each parent, returning the node so a later call can pass it
     * as a parent.
     */
    private static Node add(Network network, Node node, Node... parents) {
        network.getNodes().add(node);
        for (Node parent : parents) {
            network.getLinks().add(new Link(parent, node));
        }
        return node;
    }

    /** A table with an Id column then the given columns, one row per case. */
    private static DataTable table(String[] columns, Object[][] rows) {
        // Data columns are typed Object so one table can mix integer states, double values and
        // null for a missing value.
        DataTable table = new DataTable();
        table.getColumns().add("Id", Integer.class);
        for (String column : columns) {
            table.getColumns().add(column, Object.class);
        }
        for (int r = 0; r < rows.length; r++) {
            Object[] row = new Object[rows[r].length + 1];
            // Each case's Id is its row index, starting at 0; temporal rows join on these Ids.
            row[0] = r;
            System.arraycopy(rows[r], 0, row, 1, rows[r].length);
            table.getRows().add(row);
        }
        return table;
    }

    private static List<VariableReference> references(Network network, String... columns) {
        List<VariableReference> references = new ArrayList<VariableReference>();
        for (String column : columns) {
            // Looks the variable up by the column's name, so each column must name a network
            // variable; continuous variables are read as values and discrete ones as state
            // indexes.
            Variable variable = network.getVariables().get(column);
            references.add(new VariableReference(variable,
                    variable.getValueType() == VariableValueType.CONTINUOUS ? ColumnValueType.VALUE : ColumnValueType.INDEX, column));
        }
        return references;
    }

    private static EvidenceReaderCommand command(Network network, DataTable table, String... columns) {
        return new DataTableEvidenceReaderCommand(table, references(network, columns), new ReaderOptions("Id"));
    }

    /** Cases with the given columns, joined by Id to temporal rows of Id, Time and the temporal column. */
    private static EvidenceReaderCommand temporalCommand(Network network, String[] columns, Object[][] rows, String temporalColumn,
                                                         List<Object[]> temporalRows) {
        DataTable temporal = new DataTable();
        // Id, Time and the temporal column all hold integers: Time is read as an index and the
        // temporal nodes here are discrete.
        for (String column : new String[] {"Id", "Time", temporalColumn}) {
            temporal.getColumns().add(column, Integer.class);
        }
        for (Object[] row : temporalRows) {
            temporal.getRows().add(row);
        }
        // Case columns and the temporal column get separate references; each temporal row is
        // attached to the case with the same Id at the time index in its Time column.
        return new DataTableEvidenceReaderCommand(table(columns, rows), references(network, columns), new ReaderOptions("Id"), null,
                temporal, references(network, temporalColumn), new TemporalReaderOptions("Id", "Time", TimeValueType.INDEX));
    }

    /**
     * A with 2 states is the parent of B with 3, so P(B | A) has 6 cells laid out as A * 3 + B.
     */
    private static Network discreteNetwork() {
        Network network = new Network();
        Node a = add(network, new Node("A", 2));
        add(network, new Node("B", 3), a);
        return network;
    }

    private static EvidenceReaderCommand discreteData(Network network) {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 3; b++) {
                // Each cell of COUNTS becomes that many identical rows; the six counts add up to
                // 100 cases.
                rows.addAll(Collections.nCopies(COUNTS[a][b], new Object[] {a, b}));
            }
        }
        return command(network, table(new String[] {"A", "B"}, rows.toArray(new Object[0][])), "A", "B");
    }

    private static ParameterLearning learning(Network network) {
        return new ParameterLearning(network, new RelevanceTreeInferenceFactory());
    }

    @Test
    public void learnsDiscreteTablesFromCompleteData() {
        Network network = discreteNetwork();
        // Default options, with every distribution learned.
        ParameterLearningOutput output = learning(network).learn(discreteData(network), new ParameterLearningOptions());

        assertTrue(output.getConverged());
        assertEquals(100, output.getUnweightedCaseCount());
        assertEquals(100.0, output.getWeightedCaseCount(), 0);
        Table a = network.getNodes().get("A").getDistribution().getTable();
        Table b = network.getNodes().get("B").getDistribution().getTable();
        double logLikelihood = 0;
        // P(A = 0) should be near 60 / 100 and P(B = 0 | A = 0) near 30 / 60; the 0.01 tolerance
        // allows small departures from the raw frequencies, while the log-likelihood is rebuilt
        // from the learned tables themselves and so must match to 1e-9.
        for (int i = 0; i < 2; i++) {
            int n = COUNTS[i][0] + COUNTS[i][1] + COUNTS[i][2];
            assertEquals(n / 100.0, a.get(i), 0.01);
            for (int j = 0; j < 3; j++) {
                assertEquals(COUNTS[i][j] / (double) n, b.get(i * 3 + j), 0.01);
                logLikelihood += COUNTS[i][j] * Math.log(a.get(i) * b.get(i * 3 + j));
            }
        }
        // The BIC check that follows subtracts 0.5 * 5 * ln 100, about 11.51, from this
        // log-likelihood.
        assertEquals(logLikelihood, output.getLogLikelihood(), 1e-9);
        // 1 free parameter in P(A), 2 for each row of P(B | A)
        assertEquals(logLikelihood - 0.5 * 5 * Math.log(100), output.getBIC(), 1e-9);
    }

    @Test
    public void emWithMissingValuesAndALatentVariableNeverLowersTheLogLikelihood() throws Exception {
        Network network = new Network();
        // L gets no data column, so each of its values has to be inferred during EM.
        Node l = add(network, new Node("L", 2));
        for (int i = 1; i <= 3; i++) {
            add(network, new Node("X" + i, 2), l);
        }
        // two groups of cases, mostly all 0 or all 1, with some values missing; L has no column
        Object[][] patterns = {{0, 0, 0}, {0, 0, 1}, {0, null, 0}, {1, 0, 0}, {1, 1, 1}, {1, 1, 0}, {null, 1, 1}, {0, 1, 1}};
        // 30 cases in all: the first four patterns give 15 that lean to all 0 and the last four 15
        // that lean to all 1.
        int[] repeats = {8, 2, 3, 2, 8, 2, 3, 2};
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int p = 0; p < patterns.length; p++) {
            rows.addAll(Collections.nCopies(repeats[p], patterns[p]));
        }
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.setSeed(3);
        assertLogLikelihoodNeverFalls(learning(network), command(network, table(new String[] {"X1", "X2", "X3"}, rows.toArray(new Object[0][])),
                "X1", "X2", "X3"), options);
        // posterior[x] is P(L = 0) with all three children observed in state x; which state of L
        // matches which group is not fixed, so the final check uses the absolute difference.
        double[] posterior = new double[2];
        for (int x = 0; x < 2; x++) {
            RelevanceTreeInference inference = new RelevanceTreeInference(network);
            Table query = new Table(l.getVariables().get(0));
            inference.getQueryDistributions().add(query);
            for (int i = 1; i <= 3; i++) {
                inference.getEvidence().setState(network.getVariables().get("X" + i), x);
            }
            inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
            assertEquals(1.0, query.get(0) + query.get(1), 1e-9);
            posterior[x] = query.get(0);
        }
        // the latent variable tells the two groups apart
        assertTrue(Math.abs(posterior[0] - posterior[1]) > 0.8);
    }

    /** Learns without priors and checks that no iteration lowers the log-likelihood. */
    private static void assertLogLikelihoodNeverFalls(ParameterLearning learning, EvidenceReaderCommand command, ParameterLearningOptions options) {
        // Filled by the progress callback, one log-likelihood per report, in the order reported.
        final List<Double> logLikelihoods = new ArrayList<Double>();
        // With priors zeroed, EM maximizes the likelihood alone, the quantity whose rise this
        // check relies on.
        options.getPriors().zeroAll();
        options.setProgress(new ParameterLearningProgress() {
            @Override
            public void update(ParameterLearningProgressInfo info) {
                logLikelihoods.add(info.getLogLikelihood());
            }

            @Override
            public DistributionMonitoring getDistributionMonitoring() {
                return DistributionMonitoring.NONE;
            }
        });
        learning.learn(command, options);
        // More than two reports are required so the check covers several steps and not a single
        // one.
        assertTrue(logLikelihoods.size() > 2);
        for (int i = 1; i < logLikelihoods.size(); i++) {
            // A fall of up to 1e-9 is allowed for rounding.
            assertTrue(logLikelihoods.get(i) >= logLikelihoods.get(i - 1) - 1e-9);
        }
    }

    @Test
    public void emWithMissingDiscreteAndContinuousValuesNeverLowersTheLogLikelihood() {
        Network network = new Network();
        Node d = add(network, new Node("D", 2));
        Node x = add(network, new Node("X", VariableValueType.CONTINUOUS));
        // Y has a discrete and a continuous parent, so its distribution is conditional linear
        // Gaussian with one weight on X per D state.
        add(network, new Node("Y", VariableValueType.CONTINUOUS), d, x);
        // 3, 4 and 5 are pairwise coprime with product 60, so r over 0..59 takes each triple of
        // residues exactly once.
        Object[][] rows = new Object[60][];
        for (int r = 0; r < rows.length; r++) {
            // k is D's value, alternating with r; xr spans -3..3 plus 0, 0.1 or 0.2, and yr
            // follows 1 + 2x for D = 0 and -1 - x for D = 1 with small fixed noise. For r = 0: D =
            // 0, x = -3, y = 1 - 6 - 0.6 = -5.6.
            int k = r % 2;
            double xr = (r % 7) - 3 + 0.1 * (r % 3);
            double yr = k == 0 ? 1 + 2 * xr + 0.3 * ((r % 5) - 2) : -1 - xr + 0.2 * ((r % 4) - 1.5);
            // every combination of missing D, X and Y comes up
            rows[r] = new Object[] {r % 3 == 0 ? null : k, r % 4 == 0 ? null : xr, r % 5 == 0 ? null : yr};
        }
        // Learns through variable elimination; the helper still zeroes the priors of these default
        // options.
        assertLogLikelihoodNeverFalls(new ParameterLearning(network, new VariableEliminationInferenceFactory()),
                command(network, table(new String[] {"D", "X", "Y"}, rows), "D", "X", "Y"), new ParameterLearningOptions());
    }

    @Test
    public void learnsAGaussianAndAClgChildWithDiscreteAndContinuousParents() {
        Network network = new Network();
        Node d = add(network, new Node("D", 2));
        Node x = add(network, new Node("X", VariableValueType.CONTINUOUS));
        Node y = add(network, new Node("Y", VariableValueType.CONTINUOUS), d, x);
        // Five cases with D = 0 and six with D = 1; the X values of each group sum to 15.
        int[] ds = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
        double[] xs = {1, 2, 3, 4, 5, -1, 0, 2, 3, 5, 6};
        double[] ys = {3.1, 4.9, 7.2, 8.8, 11.1, 2.0, 1.2, -0.9, -1.8, -4.2, -4.9};
        Object[][] rows = new Object[ds.length][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new Object[] {ds[r], xs[r], ys[r]};
        }
        ParameterLearningOptions options = new ParameterLearningOptions();
        // Zero priors make the estimates plain maximum likelihood, which the moment formulas below
        // give in closed form.
        options.getPriors().zeroAll();
        assertTrue(learning(network).learn(command(network, table(new String[] {"D", "X", "Y"}, rows), "D", "X", "Y"), options).getConverged());

        CLGaussian gx = (CLGaussian) x.getDistribution();
        CLGaussian gy = (CLGaussian) y.getDistribution();
        double[] all = moments(xs, ys, ds, -1);
        // X's mean over all 11 cases is 30 / 11 and its variance divides by 11.
        assertEquals(all[0], gx.getMean(0, 0), 1e-9);
        assertEquals(all[2], gx.getVariance(0, 0), 1e-9);
        for (int k = 0; k < 2; k++) {
            double[] m = moments(xs, ys, ds, k);
            // Per D state the weight on X is cov(x, y) / var(x), the intercept mean(y) - weight *
            // mean(x), and the variance var(y) - cov(x, y)^2 / var(x), the residual variance of
            // the least-squares line.
            double weight = m[3] / m[2];
            assertEquals(weight, gy.getWeight(k, 0, 0), 1e-9);
            assertEquals(m[1] - weight * m[0], gy.getMean(k, 0), 1e-9);
            assertEquals(m[4] - m[3] * m[3] / m[2], gy.getVariance(k, 0), 1e-9);
        }
        // Six of the eleven cases have D = 1.
        assertEquals(6 / 11.0, d.getDistribution().getTable().get(1), 1e-9);
    }

    /** Mean of x, mean of y, variance of x, covariance, variance of y over the cases with ds == k (all when k < 0). */
    private static double[] moments(double[] xs, double[] ys, int[] ds, int k) {
        // Sums over the selected cases; if none is selected n stays 0 and every result is NaN,
        // which the calls here never hit.
        double n = 0, sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
        for (int r = 0; r < xs.length; r++) {
            if (k < 0 || ds[r] == k) {
                n++;
                sx += xs[r];
                sy += ys[r];
                sxx += xs[r] * xs[r];
                sxy += xs[r] * ys[r];
                syy += ys[r] * ys[r];
            }
        }
        double mx = sx / n, my = sy / n;
        // Variances and covariance divide by n, not n - 1, matching maximum-likelihood estimates.
        return new double[] {mx, my, sxx / n - mx * mx, sxy / n - mx * my, syy / n - my * my};
    }

    @Test
    public void learnsOnlySpecifiedDistributionsWithPriorsAndInitialization() {
        Network network = discreteNetwork();
        Node a = network.getNodes().get("A");
        Node b = network.getNodes().get("B");
        // P(A) is set by hand to (0.5, 0.5) rather than the (0.6, 0.4) the data give, so any
        // change to it would show.
        Table pa = a.newDistribution().getTable();
        pa.copyFrom(new double[] {0.5, 0.5});
        a.setDistribution(pa);

        // three prior counts spread over the six cells of P(B | A): one each
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getPriors().setDiscrete(6);
        // Only B is listed, so A must keep the same table object and value.
        learning(network).learn(discreteData(network), Arrays.asList(new DistributionSpecification(b)), options);
        assertSame(pa, a.getDistribution());
        assertEquals(0.5, pa.get(0), 0);
        Table learned = b.getDistribution().getTable();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                // Each cell gains one prior count and each row three: for A = 0, B = 0 this is 31
                // / 63.
                assertEquals((COUNTS[i][j] + 1.0) / (COUNTS[i][0] + COUNTS[i][1] + COUNTS[i][2] + 3.0), learned.get(i * 3 + j), 1e-9);
            }
        }

        // without iterations, a distribution that is not initialized stays, and one initialized by
        // sampling no case is the prior alone: uniform
        options = new ParameterLearningOptions();
        // With no iterations the result comes from initialization alone.
        options.setMaximumIterations(0);
        DistributionSpecification keep = new DistributionSpecification(b);
        keep.setInitialize(false);
        learning(network).learn(discreteData(network), Arrays.asList(keep), options);
        // Neither initialized nor iterated, B keeps the very table object learned above.
        assertSame(learned, b.getDistribution());
        options.getInitialization().setMethod(InitializationMethod.SAMPLING);
        // A sampling probability of 0 draws no case for initialization.
        options.getInitialization().setSamplingProbability(0);
        learning(network).learn(discreteData(network), Arrays.asList(new DistributionSpecification(b)), options);
        for (int i = 0; i < 6; i++) {
            assertEquals(1 / 3.0, b.getDistribution().getTable().get(i), 1e-12);
        }
    }

    @Test
    public void learnsADynamicNetworkFromTemporalData() {
        Network network = new Network();
        Node x = new Node("X", 2);
        // X is temporal with a link to itself of order 1, so it has an initial table at order 0
        // and a transition table at order 1.
        x.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(x);
        network.getLinks().add(new Link(x, x, 1));
        // Four sequences of length five give 4 first states and 16 transitions: first comes to (3,
        // 1), and transitions to 0->0: 5, 0->1: 4, 1->0: 2, 1->1: 5.
        int[][] sequences = {{0, 0, 1, 1, 1}, {1, 1, 0, 0, 0}, {0, 1, 1, 0, 1}, {0, 0, 0, 1, 1}};
        List<Object[]> temporalRows = new ArrayList<Object[]>();
        int[] first = new int[2];
        int[][] transitions = new int[2][2];
        for (int s = 0; s < sequences.length; s++) {
            first[sequences[s][0]]++;
            for (int t = 0; t < sequences[s].length; t++) {
                // Sequence s is stored under case Id s, the Id the case table gives row s.
                temporalRows.add(new Object[] {s, t, sequences[s][t]});
                if (t > 0) {
                    transitions[sequences[s][t - 1]][sequences[s][t]]++;
                }
            }
        }
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getPriors().zeroAll();
        // Four cases with no column but Id carry the sequences; the temporal rows supply every
        // value.
        learning(network).learn(temporalCommand(network, new String[0], new Object[4][0], "X", temporalRows), options);

        Table initial = x.getDistributions().get(0).getTable();
        Table transition = x.getDistributions().get(1).getTable();
        for (int i = 0; i < 2; i++) {
            // Expected: initial (0.75, 0.25), and transitions 5/9, 4/9 from state 0 and 2/7, 5/7
            // from state 1.
            assertEquals(first[i] / 4.0, initial.get(i), 1e-9);
            for (int j = 0; j < 2; j++) {
                assertEquals(transitions[i][j] / (double) (transitions[i][0] + transitions[i][1]), transition.get(i * 2 + j), 1e-9);
            }
        }
    }

    @Test
    public void stopsAtTheIterationLimitAtConvergenceOnStopAndOnCancellation() {
        Network network = discreteNetwork();
        ParameterLearningOptions options = new ParameterLearningOptions();
        // One iteration is too few for learning to report convergence here.
        options.setMaximumIterations(1);
        ParameterLearningOutput output = learning(network).learn(discreteData(network), options);
        assertFalse(output.getConverged());
        assertEquals(1, output.getIterationCount());

        // with complete data the initialization pass counts every case, so the first M-step
        // changes no parameter
        options.setMaximumIterations(100);
        options.setConvergenceMethod(ConvergenceMethod.PARAMETERS);
        output = learning(network).learn(discreteData(network), options);
        assertTrue(output.getConverged());
        assertEquals(1, output.getIterationCount());

        // A stop request ends learning before any iteration and still returns an output.
        options.getStopping().setStop(true);
        assertEquals(0, learning(network).learn(discreteData(network), options).getIterationCount());
        // Cancellation, set while stop is still on, throws CancellationException instead of
        // returning.
        options.getCancellation().setCancel(true);
        try {
            learning(network).learn(discreteData(network), options);
            fail();
        } catch (CancellationException expected) {
        }
    }

    @Test
    public void keepsTheExpressLimitsOnCasesAndSequenceLength() {
        Network network = new Network();
        add(network, new Node("X", 2));
        // 2001 cases, one more than the 2000-case limit.
        Object[][] rows = new Object[2001][];
        Arrays.fill(rows, new Object[] {0});
        try {
            learning(network).learn(command(network, table(new String[] {"X"}, rows), "X"), new ParameterLearningOptions());
            fail();
        } catch (IllegalStateException expected) {
        }
        network = new Network();
        Node x = new Node("X", 2);
        x.setTemporalType(TemporalType.TEMPORAL);
        add(network, x);
        List<Object[]> temporalRows = new ArrayList<Object[]>();
        // One sequence of 201 time steps, one more than the 200 allowed; the error message must
        // name the limit.
        for (int t = 0; t < 201; t++) {
            temporalRows.add(new Object[] {0, t, 0});
        }
        try {
            // One case, with Id 0, carries the whole sequence.
            learning(network).learn(temporalCommand(network, new String[0], new Object[1][0], "X", temporalRows), new ParameterLearningOptions());
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("200"));
        }
    }

    @Test
    public void clustersALatentVariableInCasesWithTemporalData() {
        Network network = new Network();
        // A has no column and is learned as a latent variable; B is observed as 0, 1, 2 twice
        // over, and T is a temporal node with no links.
        Node a = add(network, new Node("A", 2));
        add(network, new Node("B", 3), a);
        Node t = new Node("T", 2);
        t.setTemporalType(TemporalType.TEMPORAL);
        add(network, t);
        List<Object[]> temporalRows = new ArrayList<Object[]>();
        Object[][] rows = new Object[6][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {i % 3};
            for (int k = 0; k < 3; k++) {
                // Even cases give T the states 0, 1, 0 and odd ones 1, 0, 1, so 3 * 2 + 3 * 1 = 9
                // of the 18 slices are 0.
                temporalRows.add(new Object[] {i, k, (i + k) % 2});
            }
        }
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getInitialization().setMethod(InitializationMethod.CLUSTERING);
        learning(network).learn(temporalCommand(network, new String[] {"B"}, rows, "T", temporalRows), options);
        // half of the 18 slices of T are in state 0
        assertEquals(0.5, t.getDistribution().getTable().get(0), 0.01);
    }
}
