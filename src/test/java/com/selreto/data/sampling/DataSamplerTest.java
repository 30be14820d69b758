/*
 * Draws cases from the hybrid network of GaussianInferenceTest and checks three things. With no
 * fixed data, every case has log weight zero and the sample averages match the network's
 * expectations. Two samplers fed equal seeds give equal cases, with about the requested share of
 * values left out. Values fixed in advance stay in every case, and each case carries the log of
 * their likelihood as its weight.
 */
package com.selreto.data.sampling;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.GaussianInferenceTest;

/**
 * Cases drawn from the hybrid network of {@link GaussianInferenceTest}: P(D=1) = 0.7,
 * E[X] = 0.3 * 1 + 0.7 * 5 = 3.8 and E[Y] = 2 + 3.8 / 2 = 3.9. Each sampler stays within the
 * Express limit of 2000 cases.
 */
public class DataSamplerTest {

    /**
     * Each test gets a new instance of the hybrid network, so a change made to the shared options
     * in one test does not reach the others.
     */
    private final GaussianInferenceTest hybrid = new GaussianInferenceTest();
    private final DataSamplingOptions options = new DataSamplingOptions();

    @Test
    public void casesFollowTheNetwork() throws Exception {
        DataSampler sampler = new DataSampler(hybrid.network);
        Evidence sample = new DefaultEvidence(hybrid.network);
        // A fixed seed makes the averages, and so the pass or fail of the tolerances below, the
        // same on every run.
        Random random = new Random(3);
        double ones = 0, x = 0, y = 0;
        for (int i = 0; i < 2000; i++) {
            sampler.takeSample(sample, random, options);
            ones += sample.getState(hybrid.d);
            x += sample.get(hybrid.x);
            y += sample.get(hybrid.y);
            assertEquals(0, sample.getLogWeight(), 0);
        }
        // The tolerances are a few standard errors of a mean over 2000 cases. For D the error is
        // sqrt(0.7 * 0.3 / 2000) ≈ 0.010, so 0.03 is about three errors. X has variance 10.86,
        // giving about 0.074, so 0.15 is about two errors. Y has variance 10.86 / 4 + 1 ≈ 3.7,
        // giving about 0.043.
        assertEquals(0.7, ones / 2000, 0.03);
        assertEquals(3.8, x / 2000, 0.15);
        assertEquals(3.9, y / 2000, 0.1);
    }

    @Test
    public void missingDataAndTheSameSeed() throws Exception {
        options.setMissingDataProbability(0.5);
        DataSampler one = new DataSampler(hybrid.network), two = new DataSampler(hybrid.network);
        Evidence a = new DefaultEvidence(hybrid.network), b = new DefaultEvidence(hybrid.network);
        Random first = new Random(5), second = new Random(5);
        int missing = 0;
        for (int i = 0; i < 1000; i++) {
            one.takeSample(a, first, options);
            two.takeSample(b, second, options);
            assertEquals(a.getState(hybrid.d), b.getState(hybrid.d));
            assertEquals(a.get(hybrid.x), b.get(hybrid.x));
            assertEquals(a.get(hybrid.y), b.get(hybrid.y));
            // There are three variables, so a case with a.size() values has 3 - a.size() values
            // left missing.
            missing += 3 - a.size();
        }
        // 1000 cases of 3 variables give 3000 chances for a value to go missing.
        assertEquals(0.5, missing / 3000.0, 0.03);
    }

    @Test
    public void fixedDataGivesEachCaseItsWeight() throws Exception {
        Evidence fixed = new DefaultEvidence(hybrid.network);
        fixed.setState(hybrid.d, 1);
        fixed.set(hybrid.y, 7.0);
        DataSampler sampler = new DataSampler(hybrid.network, fixed);
        Evidence sample = new DefaultEvidence(hybrid.network);
        Random random = new Random(9);
        for (int i = 0; i < 100; i++) {
            sampler.takeSample(sample, random, options);
            assertEquals(7.0, sample.get(hybrid.y), 0);
            double x = sample.get(hybrid.x);
            // D and Y are fixed and X is drawn given D = 1. The weight is therefore P(D=1) = 0.7
            // times the density of Y = 7 under N(2 + x/2, 1) at the drawn x.
            assertEquals(Math.log(0.7 * GaussianInferenceTest.normal(7, 2 + x / 2, 1)), sample.getLogWeight(), 1e-9);
        }
    }
}
