package com.selreto.inference;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;

/**
 * Likelihood sampling against exact answers worked out in closed form; within the Express limit
 * of 2000 samples per sampler, estimates are held to 0.03 for probabilities, 0.1 for a mean and
 * 0.05 for a log-likelihood.
 */
public class LikelihoodSamplingTest {

    @Test
    public void discreteEstimatesAndTheSeedReported() throws Exception {
        // A -> B, P(A) = (0.2, 0.8), P(B=1 | A) = (0.9, 0.3); with B=1, P(A=0 | B=1) = 0.18 / 0.42
        Network network = new Network("discrete");
        Node a = new Node("A", 2), b = new Node("B", 2);
        network.getNodes().add(a);
        network.getNodes().add(b);
        network.getLinks().add(new Link(a, b));
        Table pa = a.newDistribution().getTable();
        pa.copyFrom(new double[] {0.2, 0.8});
        a.setDistribution(pa);
        Table pb = b.newDistribution().getTable();
        pb.copyFrom(new double[] {0.1, 0.9, 0.7, 0.3});
        b.setDistribution(pb);
        LikelihoodSamplingInference inference = new LikelihoodSamplingInference(network);
        Table query = new Table(a.getVariables().get(0));
        inference.getQueryDistributions().add(query);
        inference.getEvidence().setState(b.getVariables().get(0), 1);
        LikelihoodSamplingQueryOptions options = new LikelihoodSamplingQueryOptions();
        options.setLogLikelihood(true);
        options.setSeed(5);
        // three queries of 600 samples stay within the 2000 samples of one sampler
        options.setSampleCount(600);
        LikelihoodSamplingQueryOutput output = new LikelihoodSamplingQueryOutput();
        inference.query(options, output);
        assertEquals(Integer.valueOf(5), output.getSeed());
        assertEquals(0.18 / 0.42, query.get(0), 0.03);
        assertEquals(Math.log(0.42), output.getLogLikelihood(), 0.05);

        // without a seed the output reports the one drawn, which repeats the query exactly
        options.setSeed(null);
        inference.query(options, output);
        double first = query.get(0);
        options.setSeed(output.getSeed());
        inference.query(options, new LikelihoodSamplingQueryOutput());
        assertEquals(first, query.get(0), 0);
    }

    @Test
    public void hybridEstimatesThroughTheFactory() throws Exception {
        GaussianInferenceTest hybrid = new GaussianInferenceTest();
        InferenceFactory factory = new LikelihoodSamplingInferenceFactory();
        Inference inference = factory.createInferenceEngine(hybrid.network);
        LikelihoodSamplingQueryOptions options = (LikelihoodSamplingQueryOptions) factory.createQueryOptions();
        options.setSeed(11);
        options.setSampleCount(2000);
        options.setLogLikelihood(true);
        QueryOutput output = factory.createQueryOutput();
        Table pd = new Table(hybrid.d);
        CLGaussian px = new CLGaussian(hybrid.x);
        inference.getQueryDistributions().add(pd);
        inference.getQueryDistributions().add(px);
        inference.getEvidence().set(hybrid.y, 7.0);
        inference.query(options, output);
        // Y | D=d ~ N(2 + m_d / 2, v_d / 4 + 1); X | D=d, y ~ N(s_d (m_d / v_d + 2.5), s_d), 1 / s_d = 1 / v_d + 1/4
        double[] w = {0.3 * GaussianInferenceTest.normal(7, 2.5, 2), 0.7 * GaussianInferenceTest.normal(7, 4.5, 3.25)};
        double total = w[0] + w[1];
        double s = 1 / (1 / 9.0 + 0.25);
        assertEquals(((LikelihoodSamplingQueryOutput) output).getSeed().intValue(), 11);
        assertEquals(Math.log(total), output.getLogLikelihood(), 0.05);
        assertEquals(w[1] / total, pd.get(1), 0.03);
        assertEquals((w[0] * 2 * 2.75 + w[1] * s * (5 / 9.0 + 2.5)) / total, px.getMean(0, 0), 0.1);
    }
}
