package com.selreto.inference;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableValueType;

/**
 * Exact inference on a hybrid network: a discrete D with a continuous child X (a mixture), and X
 * with a continuous child Y (a linear Gaussian chain). P(D) = (0.3, 0.7), X | D=d ~ N(m_d, v_d)
 * with m = (1, 5), v = (4, 9), and Y | X ~ N(2 + X/2, 1). Every expected number is in closed form.
 */
public class GaussianInferenceTest {

    private static final double[] P = {0.3, 0.7}, M = {1, 5}, V = {4, 9};
    private static final double EPS = 1e-9;

    public final Network network = new Network("hybrid");
    public final Variable d, x, y;

    public GaussianInferenceTest() {
        Node[] nodes = {new Node("D", 2), new Node("X", VariableValueType.CONTINUOUS), new Node("Y", VariableValueType.CONTINUOUS)};
        for (Node node : nodes) {
            network.getNodes().add(node);
        }
        network.getLinks().add(new Link(nodes[0], nodes[1]));
        network.getLinks().add(new Link(nodes[1], nodes[2]));
        Table prior = nodes[0].newDistribution().getTable();
        prior.copyFrom(P);
        nodes[0].setDistribution(prior);
        CLGaussian mixture = (CLGaussian) nodes[1].newDistribution();
        for (int row = 0; row < 2; row++) {
            mixture.setMean(row, 0, M[row]);
            mixture.setVariance(row, 0, V[row]);
        }
        nodes[1].setDistribution(mixture);
        CLGaussian chain = (CLGaussian) nodes[2].newDistribution();
        chain.setMean(0, 0, 2);
        chain.setWeight(0, 0, 0, 0.5);
        chain.setVariance(0, 0, 1);
        nodes[2].setDistribution(chain);
        d = nodes[0].getVariables().get(0);
        x = nodes[1].getVariables().get(0);
        y = nodes[2].getVariables().get(0);
    }

    public static double normal(double value, double mean, double variance) {
        return Math.exp(-(value - mean) * (value - mean) / (2 * variance)) / Math.sqrt(2 * Math.PI * variance);
    }

    private static void assertGaussian(double mean, double variance, CLGaussian actual) {
        assertEquals(mean, actual.getMean(0, 0), EPS);
        assertEquals(variance, actual.getVariance(0, 0), EPS);
    }

    /** The mean and variance of a two-component mixture with weights w. */
    private static void assertMixture(double[] w, double[] means, double[] variances, CLGaussian actual) {
        double mean = w[0] * means[0] + w[1] * means[1];
        double second = w[0] * (variances[0] + means[0] * means[0]) + w[1] * (variances[1] + means[1] * means[1]);
        assertGaussian(mean, second - mean * mean, actual);
    }

    private void check(Inference inference, QueryOptions options, QueryOutput output) throws Exception {
        Table pd = new Table(d);
        CLGaussian px = new CLGaussian(x), py = new CLGaussian(y);
        inference.getQueryDistributions().add(pd);
        inference.getQueryDistributions().add(px);
        inference.getQueryDistributions().add(py);
        options.setLogLikelihood(true);
        double[] meanY = {2 + M[0] / 2, 2 + M[1] / 2}, varY = {V[0] / 4 + 1, V[1] / 4 + 1};

        // no evidence: mixtures of the rows
        inference.query(options, output);
        assertEquals(P[1], pd.get(1), EPS);
        assertMixture(P, M, V, px);
        assertMixture(P, meanY, varY, py);

        // discrete evidence picks a row
        inference.getEvidence().setState(d, 1);
        inference.query(options, output);
        assertGaussian(M[1], V[1], px);
        assertGaussian(meanY[1], varY[1], py);

        // continuous evidence on the child: X's posterior, with precision 1/9 + 1/4
        inference.getEvidence().set(y, 7.0);
        inference.query(options, output);
        double variance = 1 / (1 / V[1] + 0.25);
        assertGaussian(variance * (M[1] / V[1] + 0.5 * (7 - 2)), variance, px);
        assertEquals(Math.log(P[1] * normal(7, meanY[1], varY[1])), output.getLogLikelihood(), EPS);

        // Y alone: P(D | y) and X's posterior mixture
        inference.getEvidence().clear();
        inference.getEvidence().set(y, 7.0);
        inference.query(options, output);
        double[] w = {P[0] * normal(7, meanY[0], varY[0]), P[1] * normal(7, meanY[1], varY[1])};
        assertEquals(Math.log(w[0] + w[1]), output.getLogLikelihood(), EPS);
        w = new double[] {w[0] / (w[0] + w[1]), w[1] / (w[0] + w[1])};
        assertEquals(w[1], pd.get(1), EPS);
        double[] vx = {1 / (1 / V[0] + 0.25), variance};
        assertMixture(w, new double[] {vx[0] * (M[0] / V[0] + 2.5), vx[1] * (M[1] / V[1] + 2.5)}, vx, px);

        // X alone: P(D | x), and Y given x
        inference.getEvidence().clear();
        inference.getEvidence().set(x, 3.0);
        inference.query(options, output);
        w = new double[] {P[0] * normal(3, M[0], V[0]), P[1] * normal(3, M[1], V[1])};
        assertEquals(Math.log(w[0] + w[1]), output.getLogLikelihood(), EPS);
        assertEquals(w[1] / (w[0] + w[1]), pd.get(1), EPS);
        assertGaussian(3.5, 1, py);

        // most probable explanation: P(d) times the densities of X and Y at their modes
        inference.getEvidence().clear();
        options.setLogLikelihood(false);
        options.setPropagation(PropagationMethod.MAX);
        inference.query(options, output);
        assertEquals(P[0] / Math.sqrt(V[0]) / (P[1] / Math.sqrt(V[1])), pd.get(0), EPS);
        assertEquals(1, pd.get(1), EPS);
    }

    @Test
    public void relevanceTreeOnAHybridNetwork() throws Exception {
        check(new RelevanceTreeInference(network), new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
    }

    @Test
    public void variableEliminationGivesTheSameNumbers() throws Exception {
        check(new VariableEliminationInference(network), new VariableEliminationQueryOptions(), new VariableEliminationQueryOutput());
    }
}
