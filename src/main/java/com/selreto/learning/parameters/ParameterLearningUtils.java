/*
 * Supports learning the parameters of a network. It compares and fits distribution parameters: it
 * measures relative differences, and it fits a conditional Gaussian while growing a prior until a
 * Cholesky test passes. It stores per-family grouped statistics as XML through NameValuesWriter
 * and NameValuesReader under string ids. It clusters weighted StateDistribution samples with
 * cost-proportional seeding, k-means refinement and weighted reservoir sampling. It also drives
 * one distributed learning pass (collectVariableGroups, readSufficientCounts,
 * buildStartParameters, computeStatistics, then writeStatistics, with writeMergedResults summing
 * worker outputs) and rewrites a noisy node into parent copies, pairwise join nodes and a leak
 * node. Any id written by one side must be read by the other with the same key and the same
 * families array in the same order.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distributer;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.License;
import com.selreto.Link;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReadOptions;
import com.selreto.inference.Evidence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ParameterLearningUtils {

    public boolean flag;

    /**
     * Gives the next value in the growth sequence that fitGaussian uses. Zero becomes 1e-7 and any
     * positive value is multiplied by ten, so repeated calls from 0 give 1e-7, 1e-6, 1e-5 and so
     * on. Negative input is rejected.
     */
    public static double growStep(double val) {
        if (val < 0.0) {
            throw new IllegalArgumentException();
        }
        if (val == 0.0) {
            return 1e-7;
        }
        return 10.0 * val;
    }

    /**
     * Returns the largest difference between two distributions of the same shape, or 0 when they
     * match. Table entries are compared as absolute differences. For a conditional linear
     * Gaussian, every table row's means, covariances and tail weights are also compared, as
     * relative differences. If d1 is a CLGaussian, d2 must be one too, or the cast below fails.
     */
    public static double maxParameterDifference(Distribution d1, Distribution d2) {

        Table t1 = d1.getTable();
        Table t2 = d2.getTable();
        // Entries are paired by flat position, so tables of different sizes cannot be compared.
        if (t1.size() != t2.size()) {
            throw new IllegalStateException();
        }
        double max = 0.0;
        for (int i = 0; i < t1.size(); i++) {
            max =
                    Math.max(max,
                            parameterDifference(t1.get(i), t2.get(i), true, false));
        }
        CLGaussian g1 = d1 instanceof CLGaussian ? (CLGaussian) d1 : null;
        if (g1 != null) {

            // Head and tail counts come from g1 only, so g2 must have the same continuous head and
            // tail layout.
            int n_head = g1.getSortedContinuousHead().size();
            int n_tail = g1.getSortedContinuousTail().size();

            CLGaussian g2 = (CLGaussian) d2;

            for (int i = 0; i < t1.size(); i++) {
                for (int j = 0; j < n_head; j++) {
                    max =
                            Math.max(max, parameterDifference(g1.getMean(i, j),
                                    g2.getMean(i, j), false, false));
                    // Only covariances with k >= j are compared, which covers each unordered head
                    // pair once together with the diagonal.
                    for (int k = j; k < n_head; k++) {
                        max =
                                Math.max(max, parameterDifference(g1
                                        .getCovariance(i, j, k), g2
                                        .getCovariance(i, j, k), false, false));
                    }
                    for (int k = 0; k < n_tail; k++) {
                        max =
                                Math.max(max, parameterDifference(g1.getWeight(i,
                                        j, k), g2.getWeight(i, j, k), false,
                                        false));
                    }
                }
            }
        }

        return max;
    }

    /**
     * Difference between two parameter values, relative unless absolute is set.
     * If x1 or x2 are infinite, and allowInfinity == true then infinity is returned
     */
    public static double parameterDifference(double x1, double x2,
                                             boolean absolute, boolean allowInfinity) {
        // NaN is checked before infinity, so a NaN paired with an infinite value is reported as
        // NaN, whatever the flags are.
        if (Double.isNaN(x1) || Double.isNaN(x2)) {
            throw new IllegalStateException("A parameter value of NaN was detected");
        }
        if (Double.isInfinite(x1) || Double.isInfinite(x2)) {
            if (allowInfinity) {
                return Double.POSITIVE_INFINITY;
            } else {
                throw new IllegalStateException("A parameter value of + or -Infinity was detected");
            }
        }
        // Absolute mode returns |x1 - x2| directly; for example, x1 = 2 and x2 = 2.5 give 0.5.
        final double diff = Math.abs(x1 - x2);
        if (absolute) {
            return diff;
        }
        // return immediately if the absolute difference is less than the tolerance
        if (diff < 0.0000001) {
            return diff;
        }
        // this code prevents division by zero
        if (Math.abs(x1) < 0.0000001 || Math.abs(x2) < 0.0000001) {
            return diff;
        }
        // The relative difference is scaled by the larger magnitude. For example, 2 and 2.5 give
        // 0.5 / 2.5 = 0.2. With opposite signs it can reach 2: for 1 and -1, the difference is 2
        // and the larger magnitude is 1.
        return diff / (Math.max(Math.abs(x1), Math.abs(x2)));
    }

    /**
     * Maps a prior method to its stored name. This is the inverse of priorMethodFromName. Any enum
     * value other than the two handled here throws.
     */
    public static String priorMethodName(DiscretePriorMethod method) {
        String ret = null;
        switch (method) {
            case UNIFORM:
                ret = "uniform";
                break;
            case FREQUENCIES:
                ret = "frequencies";
                break;
            default:
                throw new IllegalStateException();
        }
        return ret;
    }

    /**
     * The match is exact and case-sensitive. A null or unrecognised name throws
     * IllegalStateException instead of returning null.
     */
    public static DiscretePriorMethod priorMethodFromName(String method) {
        DiscretePriorMethod ret = null;
        if (method != null && method.equals("uniform")) {
            ret = DiscretePriorMethod.UNIFORM;
        } else if (method != null && method.equals("frequencies")) {
            ret = DiscretePriorMethod.FREQUENCIES;
        } else {
            throw new IllegalStateException();
        }
        return ret;
    }


    /**
     * Registers a write action that carries value under id; readers get the entry back by the same
     * id.
     */
    public static void writeNamedString(String id, final String value, NameValuesWriter values) {
        values.write(
                id,
                new TextWriteAction(value)
        );

    }

    /**
     * Registers the statistics under id through a LearnerWriteAction; readSufficientStatistics
     * reads such an entry back.
     */
    public static void writeStatistics(String id, NameValuesWriter values, final ParameterStatistics statistics) {
        values.write(
                id,
                new LearnerWriteAction(statistics)
        );
    }

    /**
     * When the list is null nothing is written, so readers must allow the
     * "DistributionSpecifications" entry to be missing.
     */
    public static void writeDistributionSpecifications(List<DistributionSpecification> distributionSpecifications, NameValuesWriter values) {
        if (distributionSpecifications != null) {

            values.write(
                    "DistributionSpecifications",
                    new SpecificationsWriteAction(distributionSpecifications)

            );
        }
    }

    /**
     * Loads a fresh Network from the stream stored under id. XML errors are rethrown as
     * RuntimeException. The stream is closed in the finally block whether or not loading succeeds.
     */
    public static Network readNetwork(String id, NameValuesReader values) {
        Network ret = new Network();
        InputStream stream = null;
        try {
            stream = values.read(id);
            try {
                ret.load(stream);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return ret;
    }

    /**
     * Rebuilds ParameterStatistics from the entry stored under id. The callback passed to its
     * constructor tells, for a node and a distribution order, whether distributionIndex holds a
     * specification, by delegating to ParameterLearning.hasSpecification. The XML is read only
     * after construction, so the callback is in place before any data arrives.
     */
    public static ParameterStatistics readSufficientStatistics(
            String id, Network network, final DistributionIndex distributionIndex,
            NameValuesReader values) {
        ParameterStatistics ret;

        InputStream stream = null;
        try {
            stream = values.read(id);
            ret = new ParameterStatistics(network, new DistributionCache(network), new BinaryFunction() {
                @Override
                public final Object apply(Object a, Object b) {
                    // The callback receives untyped arguments: the first must be a Node and the
                    // second an Integer order, or these casts throw ClassCastException.
                    Node node = (Node) a;
                    Integer order = (Integer) b;
                    return ParameterLearning.hasSpecification(distributionIndex, node, order.intValue());
                }
            });
            try {
                ret.readXml(stream);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return ret;
    }

    /**
     * Uses the same read, wrap and close pattern as readNetwork, but fills a new
     * ParameterLearningOptions instance.
     */
    public static ParameterLearningOptions readParameterLearningOptions(
            String id, NameValuesReader values) {

        ParameterLearningOptions ret = new ParameterLearningOptions();

        InputStream stream = null;
        try {
            stream = values.read(id);
            try {
                ret.readXml(stream);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return ret;
    }


    /**
     * Registers the network for serialisation under id; readNetwork loads it back from the same
     * id.
     */
    public static void writeNetwork(String id, final Network network, NameValuesWriter values) {
        values.write(
                id,
                new NetworkWriteAction(network)
        );

    }

    /**
     * Registers the options under id; readParameterLearningOptions reads them back.
     */
    public static void writeOptions(String id, final ParameterLearningOptions options, NameValuesWriter values) {
        values.write(
                id,
                new OptionsWriteAction(options)
        );

    }

    /**
     * Writes the text as UTF-8 bytes and flushes. The stream is left open for the caller, and an
     * IOException is rethrown unchecked.
     */
    static void writeString(OutputStream stream, String value) {
        try {
            stream.write(value.getBytes("UTF-8"));
            stream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read in all the evidence, returning false if failed.
     */
    public static boolean readEvidence(EvidenceReader evidenceReader,
                                       Evidence evidence, ReadOptions readOptions) {
        // The evidence is cleared before the options are checked, so even a call that is rejected
        // leaves the evidence empty.
        evidence.clear();
        if (!readOptions.getCleared()) {
            throw new IllegalStateException(); // should always clear the
            // evidence first
        }
        // The result is whatever the reader reports for this read.
        return evidenceReader.read(evidence, readOptions);
    }


    /**
     * Checks a count only when License reports the express edition. limitKind is 1-based:
     * limitKind 1 reads LimitKindSwitchMap.values[0]. A mapped value of 1 caps case counts at 2000
     * and a mapped value of 2 caps sequence length at 200; any other mapped value throws. For
     * example, 2000 cases pass and 2001 throw.
     */
    public static void checkExpressLimit(double countLimit, int limitKind) {
        if (License.getIsExpress()) {
            switch (LimitKindSwitchMap.values[limitKind - 1]) {
                case 1:
                    if (countLimit > 2000) {
                        throw new IllegalStateException(
                                String.format("The Express edition limits the number of cases to %d.",
                                        2000));
                    }
                    break;
                case 2:
                    if (countLimit > 200) {
                        throw new IllegalStateException(
                                String.format("The Express edition limits individual sequence lengths to %d.",
                                        200));
                    }
                    break;
                default:
                    throw new IllegalStateException();

            }
        }
    }

    /**
     * Fits one state (table row) of g from sufficient statistics, then tests the covariance with a
     * Cholesky pass. If the test fails, supportPriorVariance.value is grown (0, then 1e-7, 1e-6
     * and so on) and the fit is repeated until the test passes. Because the Accumulator is shared,
     * the grown value is still there for the caller's later calls. If no value passes before the
     * bound, the method throws.
     */
    public static void fitGaussian(final GaussianStatistics means,
                                   final GaussianStatistics stats, final CLGaussian g, final int state,
                                   double supportPrior, double supportPriorMean, boolean meanPrior, Accumulator supportPriorVariance,
                                   double varianceAdditive, boolean allowZeroVariance, final UnaryFunction<Integer, Double> variancePrior,
                                   final BinaryFunction<Integer, Integer, Double> covariancePrior
    ) {
        applyGaussianStatistics(means, stats, g, state, supportPrior, supportPriorVariance.value, meanPrior, varianceAdditive, allowZeroVariance, variancePrior,
                covariancePrior);
        boolean success = isPositiveDefiniteWithMargin(g, state, 0.0);
        if (!success) {
            // The bound is Long.MAX_VALUE, about 9.2e18. Starting from 0, the values tried are
            // 1e-7 up to 1e19, which is at most 27 refits before giving up.
            while (supportPriorVariance.value < Long.MAX_VALUE) {
                supportPriorVariance.value = ParameterLearningUtils.growStep(supportPriorVariance.value);
                applyGaussianStatistics(means, stats, g, state, supportPrior, supportPriorVariance.value, meanPrior, varianceAdditive, allowZeroVariance, variancePrior,
                        covariancePrior);

                if (isPositiveDefiniteWithMargin(g, state, 0.0)) {
                    success = true;
                    break;
                }
            }
            if (!success) {
                throw new IllegalStateException("Gaussian distribution is not spd.");
            }
        }
    }

    /**
     * r is the extra prior support taken from supportPriorVariance. Means are copied only when the
     * mean statistics have support. Variances and lower-triangle covariances are written only when
     * the second-order statistics have support, each blended with its prior in proportion to
     * support.
     */
    private static void applyGaussianStatistics(final GaussianStatistics means,
                                                final GaussianStatistics stats, final CLGaussian g, int state,
                                                double supportPrior, final double r, boolean meanPrior, double varianceAdditive,
                                                boolean allowZeroVariance, final UnaryFunction<Integer, Double> variancePriority,
                                                final BinaryFunction<Integer, Integer, Double> covariancePriority) {
        // The size is taken from the mean statistics, so stats must have at least that many head
        // variables, and so must g's continuous head.
        final int size = means.getSize();


        if (means.hasSupport()) {
            for (int i = 0; i < size; i++) {
                g.setMean(state, i, means.getMean(i));
            }
        }
        if (stats.hasSupport()) {

            for (int i = 0; i < size; i++) {
                final Double objVariancePrior = variancePriority.apply(i);
                double old_value = stats.getVariance(i);

                final double old_logSupport = stats.getLogSupport();
                // Support is stored as a logarithm and turned back into a count here, for example
                // a log support of ln 3 gives 3.
                final double old_support = Math.exp(old_logSupport);

                // When no variance prior is given for this variable, the prior variance defaults
                // to 1.0.
                double s = objVariancePrior != null ? objVariancePrior : 1.0;

                // With prior support p = supportPrior + r greater than 0, the variance is (s * p +
                // v * n) / (n + p). For example, s = 1, p = 1, v = 3 and n = 3 give (1 + 9) / 4 =
                // 2.5. When both supports are 0, the data variance is used unchanged.
                double diag = (supportPrior > 0 || r > 0) ? ((s * (supportPrior + r) + old_value * old_support) / (old_support + supportPrior + r)) : old_value;
                if (Double.isNaN(diag)) {
                    throw new IllegalStateException(
                            String.format("Variance value calculated for variable [%s] from the sufficient statistics is NaN.",
                                    g.getSortedContinuousHead().get(i).getVariable().getName()));
                }

                if (varianceAdditive > 0) {
                    diag += varianceAdditive;
                }
                // A slightly negative result, down to -1e-8, is treated as rounding and set to 0.
                // Anything more negative throws and names the variable.
                if (diag < 0) {
                    // values very close to zero are clamped to zero
                    if (diag > -1e-8) {
                        diag = 0;
                    } else {
                        throw new IllegalStateException(
                                String.format("Variance value calculated for variable [%s] from the sufficient statistics must be non negative.",
                                        g.getSortedContinuousHead().get(i).getVariable().getName()));
                    }
                }

                // A zero variance is accepted only when allowZeroVariance is set or this variable
                // has a positive variance prior. Otherwise it throws
                // UnsupportedOperationException.
                if (diag == 0.0 && !allowZeroVariance && !(objVariancePrior != null && objVariancePrior > 0)) {
                    throw new UnsupportedOperationException(
                            String.format("Zero global variance detected for variable [%s].",
                                    g.getSortedContinuousHead().get(i).getVariable().getName()));
                }

                g.setVariance(state, i, diag);

            }
            // Only pairs with j < i are written; the diagonal was set by the loop above.
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < i; j++) {

                    Double priorObjCovariance = covariancePriority.apply(i, j);

                    final double old_value = stats.getCovariance(i, j);

                    final double old_logSupport = stats.getLogSupport();
                    final double old_support = Math.exp(old_logSupport);

                    double priorCovariance = priorObjCovariance != null ? priorObjCovariance : 0.0;

                    // With meanPrior, the covariance is shrunk toward the prior covariance: a
                    // prior of 0.5, supportPrior 2, r 0, an old value of 1.0 and support 2 give (1
                    // + 2) / 4 = 0.75. Without meanPrior it is shrunk toward 0: 1.0 * 2 / 4 = 0.5.
                    // r enters only the denominator.
                    double value = meanPrior ? ((priorCovariance * supportPrior + old_value * old_support) / (old_support + supportPrior + r)) : (old_value * old_support / (old_support + supportPrior + r));

                    if (Double.isNaN(value)) {
                        throw new IllegalStateException("Covariance value calculated from the sufficient statistics is NaN.");
                    }

                    g.setCovariance(state, i, j, value);
                }
            }
        }
    }

    /**
     * The delimiter "\\A" matches only at the start of input, so the first token spans the whole
     * stream. An empty stream yields "". The method closes s itself.
     */
    public static String readStreamToString(InputStream s, String encoding) {
        String text;
        Scanner scanner = new Scanner(s, encoding).useDelimiter("\\A");
        text = scanner.hasNext() ? scanner.next() : "";
        try {
            s.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return text;
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    // Ties go to the lowest centre index.
    public static double minCostWithAssignment(StateDistribution item,
                                               double weight, Double centres[][], int assignments[],
                                               int c, WeightedValues norm[]) {

        // Finds the nearest centre by costOf, starting from centre 0 and replacing it only on a
        // strictly lower cost. assignments[0] receives that centre's index, and the cost is
        // returned multiplied by weight. At least one centre is required, and norm[i] must be the
        // toSumStats of centres[i].
        double min_cost = costOf(item, weight, centres[0], norm[0]);
        int min_index = 0;

        for (int i = 1; i < centres.length; i++) {
            double cost = costOf(item, weight, centres[i], norm[i]);
            if (cost < min_cost) {
                min_cost = cost;
                min_index = i;
            }
        }
        assignments[0] = min_index;
        return min_cost * weight;
    }


    /**
     * Precomputes a centre's per-dimension squares and their total, which costOf uses as the
     * distance from an empty item. For example, {1.0, null, 2.0} gives values {1, 0, 4} and weight
     * 5; null entries contribute 0.
     */
    public static WeightedValues toSumStats(Double[] d) {
        double[] values = new double[d.length];
        double weight = 0;
        for (int i = 0; i < values.length; i++) {
            double value = squaredDifference(0.0, d[i]);
            values[i] = value;
            weight += value;
        }
        WeightedValues wv = new WeightedValues();

        wv.values = values;
        wv.weight = weight;
        return wv;

    }

    /**
     * Builds norms for every centre of every family, indexed [family][centre], matching the
     * centres array.
     */
    public static WeightedValues[][] toSumStats3(Double[][][] centres) {
        WeightedValues[][] wv = new WeightedValues[centres.length][];
        for (int i = 0; i < wv.length; i++) {
            wv[i] = new WeightedValues[centres[i].length];
            for (int j = 0; j < wv[i].length; j++) {
                wv[i][j] = toSumStats(centres[i][j]);
            }
        }
        return wv;
    }

    /**
     * Builds norms for one family's centres, index for index.
     */
    public static WeightedValues[] toSumStats2(Double[][] d) {
        WeightedValues[] ret = new WeightedValues[d.length];

        for (int i = 0; i < d.length; i++) {
            ret[i] = toSumStats(d[i]);
        }
        return ret;
    }

    /**
     * Computes the same minimum as minCostWithAssignment without recording which centre won. The
     * result is likewise multiplied by weight after costOf has already scaled by it.
     */
    public static double minCost(StateDistribution item,
                                 double weight, Double centres[][], WeightedValues[] norms
    ) {
        double min_cost = costOf(item, weight, centres[0], norms[0]);

        for (int i = 1; i < centres.length; i++) {
            double cost = costOf(item, weight, centres[i], norms[i]);
            if (cost < min_cost) {
                min_cost = cost;
            }
        }
        return min_cost * weight;
    }

    /**
     * Euclidean distance over every dimension of the item, scaled by weight. A dimension where
     * either side is null adds nothing.
     */
    private static double computeCost(StateDistribution item,
                                      double weight, Double centre[]
    ) {
        double total = 0;
        for (int i = 0; i < item.getSize(); i++) {
            total += squaredDifference(item.getValue(i), centre[i]);
        }
        return scaledSqrt(total, weight);
    }

    // Cost of an item against a centre, faster when the item is an indexed sample
    public static double costOf(StateDistribution item,
                                double weight, Double centre[], WeightedValues norms
    ) {
        // For an IndexedSample, the method starts from the centre's squared norm and, for each
        // index in the sample's map, swaps that dimension's c² for (x - c)². Dimensions absent
        // from the map keep c², so they cost as if the item held 0 there. For example, centre {1,
        // 2} has norm weight 5; an item holding 4 at index 1 gives 5 - 4 + (4 - 2)² = 5, then
        // sqrt(5) * weight.
        IndexedSample indexedSample = item instanceof IndexedSample ? (IndexedSample) item : null;
        if (indexedSample != null) {
            double value = norms.weight;

            for (Map.Entry<Integer, Double> val : indexedSample.getValuesByIndex().entrySet()) {
                int index = val.getKey();
                Double itemValue = val.getValue();
                value = value - norms.values[index];
                value += squaredDifference(itemValue, centre[index]);
            }

            // The subtract-then-add can leave a small negative from rounding. Values down to -1e-6
            // are set to 0, and anything lower throws.
            if (value < 0) {
                if (value < -1e-6) {
                    throw new IllegalStateException("Negative sum sq detected");
                }
                value = 0;
            }

            double result = scaledSqrt(value, weight);
            if (Double.isNaN(result)) {
                throw new IllegalStateException("NaN detected");
            }

            return result;
        } else {
            return computeCost(item, weight, centre);
        }

    }

    /**
     * Square root of value times scale; for example, (9, 2) gives 6.
     */
    public static double scaledSqrt(double value, double scale) {
        double sqrt = Math.sqrt(value);
        return sqrt * scale;
    }

    /**
     * If either side is null the result is 0, so missing values add no cost; otherwise the squared
     * difference, for example (3, 1) gives 4.
     */
    public static double squaredDifference(final Double a, final Double b) {
        if (a != null && b != null) {
            double value = a - b;
            double sq = value * value;
            return sq;
        } else {
            return 0.0;
        }
    }

    /**
     * Writes each variable as an H element with its position i and name n. readGroupedValues reads
     * back only n and relies on document order.
     */
    private static void writeVariableNames(XMLStreamWriter writer, List<Variable> variableNames) throws XMLStreamException {
        for (int i = 0; i < variableNames.size(); i++) {
            writer.writeStartElement("H");
            writer.writeAttribute("i", DatatypeConverter.printInt(i));
            writer.writeAttribute("n", variableNames.get(i).getName());
            writer.writeEndElement();
        }
    }

    /**
     * Registers the array under id through a DoubleArrayWriter; readDoubleArray reads it back.
     */
    public static void writeDoubles(String id, NameValuesWriter values, final double[] doubles) {
        values.write(
                id,
                new DoubleArrayWriter(doubles)
        );

    }

    /**
     * Unboxes the list into a primitive array; a null element would throw NullPointerException.
     */
    private static double[] toDoubleArray(List<Double> doubles) {
        final int n = doubles.size();
        double[] ret = new double[n];
        for (int i = 0; i < n; i++) {
            ret[i] = doubles.get(i);
        }
        return ret;
    }

    public static void writeDoubleArrayXml(double[] values, java.io.OutputStream stream) throws XMLStreamException {

        XMLOutputFactory xout = javax.xml.stream.XMLOutputFactory.newInstance();

        XMLStreamWriter sw = xout.createXMLStreamWriter(stream, "UTF-8");
        sw.writeStartElement("I");

        for (double value : values) {
            sw.writeStartElement("J");
            sw.writeAttribute("v", javax.xml.bind.DatatypeConverter.printDouble(value));
            sw.writeEndElement();
        }

        sw.writeEndElement();
        sw.flush();
    }

    /**
     * Inverse of writeDoubleArrayXml. DTD support and external entities are switched off before
     * parsing. The v attribute of every J element, at any depth, is collected in document order,
     * and all other elements are ignored.
     */
    public static double[] readDoubleArrayXml(java.io.InputStream stream) {
        XMLStreamReader sr = null;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            sr = factory.createXMLStreamReader(stream, "UTF-8");
            int event;
            List<Double> doubles = new ArrayList<Double>();
            while (sr.hasNext()) {
                event = sr.next();
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT:
                        final String localName = sr.getLocalName();
                        if (localName != null && localName.equals("J")) {

                            doubles.add(javax.xml.bind.DatatypeConverter.parseDouble(sr.getAttributeValue("", "v")));
                        }
                        break;
                }
            }
            return toDoubleArray(doubles);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads grouped Double values stored under id, indexed [family][item][value]. The joiner
     * returns the values array and discards the weight, and the two constructors only allocate
     * arrays of the requested length. The stream is closed here once parsing ends.
     */
    public static Double[][][] readSufficientCounts(String id, NameValuesReader stats, VariableFamily families[]) {
        Double[][][] countTable;
        InputStream stream = stats.read(id);
        try {
            countTable = readGroupedValues(
                    families,
                    /*joiner*/ new BinaryFunction<Double[], Double, Double[]>() {
                        @Override
                        public final Double[] apply(Double[] a, Double b) {
                            return a;
                        }
                    },
                    stream,
                    /*valueConstructor*/new UnaryFunction<Integer, Double[][]>() {
                        @Override
                        public final Double[][] apply(Integer a) {
                            return new Double[a][];
                        }
                    },
                    /*v2Constructor*/new UnaryFunction<Integer, Double[][][]>() {
                        @Override
                        public final Double[][][] apply(Integer a) {
                            return new Double[a][][];
                        }
                    }
            );
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return countTable;
    }

    /**
     * Same parse as readSufficientCounts, but each item's values and weight are combined into a
     * ValueSequence, giving one StateDistribution per item per family.
     */
    public static StateDistribution[][] readDistributionStats(String id, NameValuesReader stats, VariableFamily families[]) {
        StateDistribution[][] result;
        InputStream stream = stats.read(id);
        try {
            result = readGroupedValues(
                    families,
                    /*joiner*/ new BinaryFunction<Double[], Double, StateDistribution>() {
                        @Override
                        public final StateDistribution apply(Double[] a, Double b) {
                            return new ValueSequence(a, b);
                        }
                    },
                    stream,
                    /*valueConstructor*/new UnaryFunction<Integer, StateDistribution[]>() {
                        @Override
                        public final StateDistribution[] apply(Integer a) {
                            return new StateDistribution[a];
                        }
                    },
                    /*v2Constructor*/new UnaryFunction<Integer, StateDistribution[][]>() {
                        @Override
                        public final StateDistribution[][] apply(Integer a) {
                            return new StateDistribution[a][];
                        }
                    }
            );
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Reads the double array stored under id and closes the stream afterwards, even if parsing
     * throws.
     */
    public static double[] readDoubleArray(String id, NameValuesReader stats) {
        double[] ret;
        InputStream stream = stats.read(id);
        try {

            ret = readDoubleArrayXml(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    /**
     * Registers the counts together with families under id. readSufficientCounts must be given the
     * same families, in the same order, to pass its name checks.
     */
    public static void writeSufficientCounts(String id,
                                             final Double[][][] sufficientCounts, NameValuesWriter values, final VariableFamily[] families) {
        values.write(id, new ProbabilityTableWriter(families, sufficientCounts));
    }

    /**
     * Registers per-family distributions under id; readDistributionStats must be given the same
     * families array to read them back.
     */
    public static void writeDistributionStats(String id,
                                              final StateDistribution[][] stats, NameValuesWriter values, final VariableFamily[] families) {
        values.write(id, new StatisticsTableWriter(families, stats));
    }

    /**
     * Parses the XML that writeGroupedValues produces. A B element starts a family (i, name l). F
     * and G hold H name lists. Each D is an item with optional weight w, and each E is a value at
     * position i with optional v. After parsing, each family is checked against families[i]: the
     * variable name, then parent and child names by position. Any mismatch throws
     * IllegalStateException. Cells are then built with joiner, and arrays are allocated through
     * the two constructors because generic arrays cannot be created directly.
     */
    public static <T> T[][] readGroupedValues(VariableFamily[] families, BinaryFunction<Double[], Double, T> joiner, java.io.InputStream stream, UnaryFunction<Integer, T[]> valueConstructor, UnaryFunction<Integer, T[][]> v2Constructor) {

        XMLStreamReader r;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            r = factory.createXMLStreamReader(stream, "UTF-8");

            // One slot per family is prepared so that each B element can replace its own slot by
            // index.
            List<List<List<Double>>> countTable = new ArrayList<List<List<Double>>>(families.length);
            List<List<Double>> weight = new ArrayList<List<Double>>(families.length);

            // we store node.parent and node.children for each
            List<List<String>> headNames = new ArrayList<List<String>>(families.length);
            List<List<String>> childNames = new ArrayList<List<String>>(families.length);
            for (int i = 0; i < families.length; i++) {
                countTable.add(new ArrayList<List<Double>>());
                weight.add(new ArrayList<Double>());
                headNames.add(new ArrayList<String>());
                childNames.add(new ArrayList<String>());
            }
            List<String> variableNames = new ArrayList<String>(families.length);

            // The index stays -1 until the first B element, so F, G, D or E before any B fails on
            // index -1.
            int families_idx = -1;
            int data_idx = -1;

            int event;
            // Points at whichever name list, F or G, is being filled; each H element appends its n
            // attribute to it.
            List<String> currentNames = null;
            while (r.hasNext()) {
                event = r.next();
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT:
                        final String localName = r.getLocalName();

                        if (localName != null && localName.equals("G")) {
                            childNames.set(families_idx, new ArrayList<String>());
                            currentNames = childNames.get(families_idx);
                        } else if (localName != null && localName.equals("F")) {
                            headNames.set(families_idx, new ArrayList<String>());
                            currentNames = headNames.get(families_idx);
                        } else if (localName != null && localName.equals("H")) {

                            currentNames.add(r.getAttributeValue("", "n"));
                        } else if (localName != null && localName.equals("B")) {
                            // A B element resets its family's lists, so a repeated index keeps
                            // only its last block. Names are appended in document order regardless
                            // of i, and the check below compares the name at i with families[i],
                            // so B elements must appear as 0, 1, 2 and so on.
                            families_idx = javax.xml.bind.DatatypeConverter.parseInt(r.getAttributeValue("", "i"));
                            countTable.set(families_idx, new ArrayList<List<Double>>());
                            weight.set(families_idx, new ArrayList<Double>());
                            variableNames.add(r.getAttributeValue("", "l"));
                        } else if (localName != null && localName.equals("D")) {
                            // Each D element appends a new value list, and its i is then used to
                            // address that list. D indices must therefore run 0, 1, 2 within a
                            // family.
                            data_idx = javax.xml.bind.DatatypeConverter.parseInt(r.getAttributeValue("", "i"));
                            countTable.get(families_idx).add(new ArrayList<Double>());

                            String w1 = r.getAttributeValue("", "w");

                            // A missing or empty w gives a null weight, which matches the writer
                            // leaving w out for null.
                            if (w1 == null || ParameterLearningUtils.isEmptyString(w1)) {
                                w1 = null;
                            }

                            Double w = w1 == null ? null : DatatypeConverter.parseDouble(w1);
                            weight.get(families_idx).add(w);
                        } else if (localName != null && localName.equals("E")) { //element
                            int idx = javax.xml.bind.DatatypeConverter.parseInt(r.getAttributeValue("", "i"));
                            String count = r.getAttributeValue("", "v");

                            // A missing or empty v gives a null value, the form the writer uses
                            // for a null entry.
                            if (count == null || ParameterLearningUtils.isEmptyString(count)) {
                                count = null;
                            }

                            Double c = count == null ? null : DatatypeConverter.parseDouble(count);

                            // E elements must arrive in order 0, 1, 2 within their item; a gap or
                            // reordering throws.
                            if (countTable.get(families_idx).get(data_idx).size() != idx) {
                                throw new IllegalStateException();
                            }
                            countTable.get(families_idx).get(data_idx).add(c);
                        }
                        break;
                }
            }

            T[][] data = v2Constructor.apply(families.length);

            for (int i = 0; i < data.length; i++) {
                List<List<Double>> countTableVal = countTable.get(i);
                VariableFamily family = families[i];

                data[i] = valueConstructor.apply(countTableVal.size());

                // Null-safe name comparison: two null names also match.
                if (!(variableNames.get(i) == null ? family.variable.getName() == null : variableNames.get(i).equals(family.variable.getName()))) {
                    // verify
                    throw new IllegalStateException();
                }

                // Only as many names as the family has parents are checked, so extra names in the
                // stream are ignored and fewer names throw IndexOutOfBoundsException.
                for (int j = 0; j < family.parents.size(); j++) {
                    if (!(family.parents.get(j).getName() == null ? headNames.get(i).get(j) == null : family.parents.get(j).getName().equals(headNames.get(i).get(j)))) {
                        throw new IllegalStateException();
                    }
                }
                for (int j = 0; j < family.children.size(); j++) {
                    if (!(family.children.get(j).getName() == null ? childNames.get(i).get(j) == null : family.children.get(j).getName().equals(childNames.get(i).get(j)))) {
                        throw new IllegalStateException();
                    }
                }

                // Item k's values and its weight (possibly null) are passed to joiner to build the
                // stored cell.
                for (int k = 0; k < countTableVal.size(); k++) {
                    final List<Double> list = countTableVal.get(k);
                    Double[] samples = list.toArray(new Double[list.size()]);
                    Double w = weight.get(i).get(k);
                    data[i][k] = joiner.apply(samples, w);
                }
            }

            return data;

        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one B per family with its name and F and G name lists, then a D for each item and an
     * E for each value. valuesOf and weightOf pull a Double[] and a Double weight out of each
     * untyped item. A null weight leaves out w and a null value leaves out v, which
     * readGroupedValues reads back as null. The writer is flushed but not closed.
     */
    static void writeGroupedValues(VariableFamily[] families, Object[][] values, UnaryFunction valuesOf,
                                   UnaryFunction weightOf, OutputStream stream) throws XMLStreamException {
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
        writer.writeStartElement("A");
        int length = values.length;
        // Families and value groups are paired by index, so they must be the same length.
        if (families.length != length) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < length; i++) {
            Object[] group = values[i];
            VariableFamily family = families[i];
            writer.writeStartElement("B");
            writer.writeAttribute("i", DatatypeConverter.printInt(i));
            writer.writeAttribute("l", family.variable.getName());
            writer.writeStartElement("F");
            writeVariableNames(writer, family.parents);
            writer.writeEndElement();
            writer.writeStartElement("G");
            writeVariableNames(writer, family.children);
            writer.writeEndElement();
            for (int j = 0; j < group.length; j++) {
                Object item = group[j];
                writer.writeStartElement("D");
                writer.writeAttribute("i", DatatypeConverter.printInt(j));
                Double w = (Double) weightOf.apply(item);
                if (w != null) {
                    writer.writeAttribute("w", DatatypeConverter.printDouble(w.doubleValue()));
                }
                Double[] itemValues = (Double[]) valuesOf.apply(item);
                for (int k = 0; k < itemValues.length; k++) {
                    writer.writeStartElement("E");
                    writer.writeAttribute("i", DatatypeConverter.printInt(k));
                    Double v = itemValues[k];
                    if (v != null) {
                        writer.writeAttribute("v", DatatypeConverter.printDouble(v.doubleValue()));
                    }
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
        writer.flush();
    }

    /**
     * Wraps the cursor factory as a parameter model and runs resampleIterations with 5 rounds.
     */
    public static StateDistribution[][] sampleFromStats(CursorFactory<StateDistribution[][]> startParameters, int samples_per_dist[], Random random) {
        int burnIn = 5;
        return resampleIterations(new CursorParameters(startParameters), burnIn, samples_per_dist, random);
    }

    /**
     * Runs resampleIterations with a fixed 5 rounds on the given model.
     */
    public static StateDistribution[][] resample(ParameterModel model,
                                                 int samples_per_dist[], Random random) {
        return resampleIterations(model, 5, samples_per_dist, random);
    }

    public static StateDistribution[][] resampleIterations(
            ParameterModel model, int iterations, int samples_per_dist[], Random random
    ) {

        // Initial per-family samples, which each iteration below extends.
        Double[][][] samples = model.sample(random);

        for (int j = 0; j < iterations; j++) {
            // New samples are drawn using scores computed against all samples gathered so far, so
            // every round depends on the previous ones.
            Double[][][] newSamples = model.sampleWithPrior(samples_per_dist, random, samples, model.scores(samples_per_dist, samples));

            // Per family, the old samples come first and the new ones are appended, so each
            // round's lists grow by as many samples as sampleWithPrior returns.
            Double[][][] combined = new Double[samples.length][][];
            for (int i = 0; i < samples.length; i++) {
                Double[][] a = samples[i];
                Double[][] b = newSamples[i];
                Double[][] comb = new Double[a.length + b.length][];
                combined[i] = comb;
                for (int x = 0; x < a.length; x++) {
                    comb[x] = a[x];
                }
                for (int x = 0; x < b.length; x++) {
                    comb[x + a.length] = b[x];
                }
            }
            samples = combined;
        }

        // Only the final accumulated samples are turned into statistics.
        StateDistribution[][] centres = model.toStatistics(samples);
        return centres;
    }

    public static Double[][][] initialSample(ResultCursor<StateDistribution[][]> startParameters, Random random) {
        // Weighted reservoir sample of size 1 per family, with weight taken from each
        // distribution's getWeight, so heavier items are more likely to be picked.
        final StateDistribution[][] reservoirSample = reservoirSample(startParameters, new UnaryFunction<StateDistribution, Double>() {
                                                                          @Override
                                                                          public final Double apply(StateDistribution a) {
                                                                              return a.getWeight();
                                                                          }
                                                                      },
                1, random,           // only the first value will be used
                /* arrConstructor*/new UnaryFunction<Integer, StateDistribution[]>() {
                    @Override
                    public final StateDistribution[] apply(Integer a) {
                        return new StateDistribution[a];
                    }
                },
                /* arr2Constructor*/new UnaryFunction<Integer, StateDistribution[][]>() {
                    @Override
                    public final StateDistribution[][] apply(Integer a) {
                        return new StateDistribution[a][];
                    }
                });
        // Each family gets a centres array holding a single centre: the values of its sampled
        // item.
        Double[][][] centres = new Double[reservoirSample.length][][];
        for (int i = 0; i < centres.length; i++) {
            centres[i] = new Double[][]{reservoirSample[i][0].getValues()};
        }
        return centres;
    }

    /**
     * Selects items at random, with a probability proportional to their cost against the centres.
     *
     * @param samples_per_dist - one for each variable family
     */
    public static Double[][][] sampleByWeight(ResultCursor<StateDistribution[][]> startParameters, int samples_per_dist[],
                                              Random random, Double[][][] centres, double norm_factors[]) {
        // Each item is selected independently with probability 2 * samples_per_dist[i] * cost /
        // norm_factors[i], where cost is its weighted distance to the nearest centre. For example,
        // cost 3, 10 samples and a norm of 600 give 0.1. When norm_factors come from sumWeights
        // over the same centres and no probability exceeds 1, about 2 * samples_per_dist[i] items
        // are expected per family. The cursor is read to the end.
        int n_dists = samples_per_dist.length;

        List<List<Double[]>> selected_samples = new ArrayList<List<Double[]>>(n_dists);
        for (int i = 0; i < n_dists; i++) {
            selected_samples.add(new ArrayList<Double[]>());
        }

        // The centres do not change during the pass, so their norms are computed once.
        WeightedValues norms[][] = toSumStats3(centres);
        while (startParameters.hasMore()) {

            final StateDistribution[][] parameters = startParameters.getResult();

            for (int i = 0; i < parameters.length; i++) {
                final StateDistribution[] parameters2 = parameters[i];
                for (StateDistribution parameters3 : parameters2) {
                    double weight = minCost(parameters3, parameters3.getWeight(), centres[i], norms[i]);

                    boolean selected = random.nextDouble() < ((weight * 2 * samples_per_dist[i] / norm_factors[i]));
                    if (selected) {
                        selected_samples.get(i).add(parameters3.getValues());
                    }
                }
            }
        }
        Double[][][] result = new Double[n_dists][][];
        for (int i = 0; i < n_dists; i++) {
            result[i] = selected_samples.get(i).toArray(new Double[selected_samples.get(i).size()][]);
        }
        return result;
    }

    /**
     * Sums, per family, each item's weighted cost to its nearest centre, which is the same cost
     * sampleByWeight uses, so the result can serve as its norm_factors. centreCount only sets the
     * length of the result.
     */
    public static double[] sumWeights(ResultCursor<StateDistribution[][]> startParameters, int centreCount[],
                                      Double[][][] centres) {
        WeightedValues norms[][] = toSumStats3(centres);
        double[] result = new double[centreCount.length];
        while (startParameters.hasMore()) {

            final StateDistribution[][] parameters = startParameters.getResult();

            for (int i = 0; i < parameters.length; i++) {
                final StateDistribution[] parameters2 = parameters[i];
                for (StateDistribution parameters3 : parameters2) {
                    double weight = minCost(parameters3, parameters3.getWeight(), centres[i], norms[i]);
                    result[i] += weight;
                }
            }
        }
        return result;
    }

    /**
     * Assigns every item from the cursor to its nearest centre and sums the items' weights per
     * centre. It returns one ValueSequence per centre, holding the centre's values and that total;
     * a centre no item chose gets weight 0.
     */
    public static StateDistribution[][] accumulateStats(ResultCursor<StateDistribution[][]> startParameters,
                                                        Double[][][] centres) {
        double[][] sums = new double[centres.length][];
        for (int i = 0; i < centres.length; i++) {
            sums[i] = new double[centres[i].length];
        }
        // A one-element array that minCostWithAssignment fills with the chosen centre index.
        int[] index = new int[1];

        WeightedValues norms[][] = toSumStats3(centres);

        while (startParameters.hasMore()) {
            final StateDistribution[][] parameters = startParameters.getResult();

            for (int i = 0; i < parameters.length; i++) {
                final StateDistribution[] parameters_i = parameters[i];
                for (StateDistribution parameter : parameters_i) {
                    // The cost is computed with weight 1.0, so the choice of centre depends on
                    // distance alone and not on the item's weight.
                    minCostWithAssignment(parameter, 1.0, centres[i], index, 0, norms[i]);

                    sums[i][index[0]] += parameter.getWeight();
                }
            }
        }

        StateDistribution[][] result = new StateDistribution[centres.length][];

        for (int i = 0; i < result.length; i++) {
            result[i] = new StateDistribution[sums[i].length];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] =
                        new ValueSequence(centres[i][j], sums[i][j]);
            }
        }

        return result;
    }

    /**
     * Clusters distinct items into K centres. The first centre is picked in proportion to weight,
     * and each later one in proportion to its cost against the centres already chosen. Up to 30
     * k-means rounds follow, each stopping early when no assignment changes. Random is seeded with
     * 0, so equal input always gives equal centres. distinct must be non-empty and K at least 1.
     */
    public static Double[][] initCentres(StateDistribution[] distinct, int n_samples,
                                         int K) {

        // Every item becomes an IndexedSample, wrapping those that are not one already, so costOf
        // can take its faster path.
        IndexedSample[] indexed = new IndexedSample[distinct.length];
        for (int i = 0; i < distinct.length; i++) {
            IndexedSample obj = distinct[i] instanceof IndexedSample ? (IndexedSample) distinct[i] : null;
            if (obj == null) {
                obj = new IndexedSample(distinct[i]);
            }

            indexed[i] = obj;
        }

        distinct = indexed;

        // seed the centres, then refine them with k-means
        final int maxIterations = 30;
        // The number of dimensions is taken from the first item; all items are treated as having
        // that size.
        int size = indexed[0].getSize();

        Random random = new Random(0);

        Double[][] centres = new Double[][]{
                pickRandom(distinct, random).getValues()
        };

        for (int k = 1; k < K; k++) {
            double sum = 0;

            final WeightedValues[] norms = toSumStats2(centres);
            for (int i = 0; i < distinct.length; i++) {
                StateDistribution item = distinct[i];
                sum += minCost(item, item.getWeight(), centres, norms);
            }
            // Roulette pick: r is uniform in [0, sum), and items are walked until the running cost
            // reaches r. For costs {1, 3, 0} and r = 2.5, the walk stops after index 1 with a
            // running total of 4, so distinct[1] is chosen.
            double r = random.nextDouble() * sum;

            double sum2 = 0;
            int index = 0;

            while ((index < distinct.length) && (sum2 < r)) {
                sum2 += minCost(distinct[index], distinct[index].getWeight(),
                        centres, norms);
                index++;
            }

            // lengthen

            Double[][] centres2 = new Double[centres.length + 1][];

            // The centres array grows by one slot for each seed added.
            System.arraycopy(centres, 0, centres2, 0, centres.length);
            centres = centres2;

            // The index stays 0 only when r is 0, for example when every cost is 0, so the first
            // item is used.
            if (index == 0) {
                centres[k] = distinct[0].getValues();
            } // add the 1st one in
            else {
                centres[k] = distinct[index - 1].getValues();
            } // add this item in

        }
        // run kmeans

        int lastAssignment[] = new int[distinct.length];

        // Starting every assignment at -1 makes the first round always count as changed.
        for (int i = 0; i < lastAssignment.length; i++) {
            lastAssignment[i] = -1;
        }

        for (int iteration = 0; iteration < maxIterations; iteration++) {

            boolean unchanged = true;

            // Per centre and dimension, weighted sums and weight totals, so each dimension's mean
            // ignores items missing a value there.
            double[][] weights = new double[K][];
            double[][] sum = new double[K][];

            for (int k = 0; k < K; k++) {
                sum[k] = new double[size];
                weights[k] = new double[size];
            }

            final int[] index = new int[1];

            final WeightedValues[] norms = toSumStats2(centres);

            for (int i = 0; i < distinct.length; i++) {

                final IndexedSample sample = indexed[i];
                // Assignment uses weight 1.0, while the item's weight is applied only when summing
                // the means below.
                minCostWithAssignment(
                        sample, 1.0, centres, index, 0, norms);

                int assignment = index[0];
                for (int d = 0; d < sample.getSize(); d++) {
                    Double val = sample.getValue(d);
                    if (val != null) {
                        sum[assignment][d] += sample.getWeight() * val;
                        weights[assignment][d] += sample.getWeight();
                    }
                }
                if (assignment != lastAssignment[i]) {
                    // something has moved
                    unchanged = false;
                }
                lastAssignment[i] = assignment;

            }

            // Compute means of each group.
            for (int k = 0; k < K; k++) {
                // A dimension with no weight stays null in the new centre.
                Double[] vd = new Double[size];

                boolean all_zero = true;
                for (int d = 0; d < vd.length; d++) {
                    double wk = weights[k][d];
                    if (wk > 0) {
                        vd[d] = sum[k][d] / wk;
                        all_zero = false;
                    }
                }
                // A centre with no weight in any dimension gets a random item's values, using the
                // same seeded Random.
                if (all_zero) {
                    // assign it to a random item
                    final IndexedSample indexedSample = indexed[random.nextInt(indexed.length)];
                    for (int d = 0; d < indexedSample.getSize(); d++) {
                        vd[d] = indexedSample.getValue(d);
                    }
                }
                centres[k] = vd;
            }
            // The loop stops only after the centres have been recomputed, so the returned centres
            // are the means of the last assignment.
            if (unchanged) {
                break;
            }
        }
        return centres;
    }


    /**
     * Picks an item with probability proportional to its weight. The loop stops before the last
     * item, which is the fallback. For weights {1, 1, 2} and value 2.5, the running sum reaches 2
     * and the last item is returned. The check confirms that the remaining weight equals the last
     * item's weight within 1e-6.
     */
    private static StateDistribution pickRandom(StateDistribution[] distinct, Random random) {

        double total = 0;
        for (StateDistribution a : distinct) {
            total += a.getWeight();
        }
        double sum = 0;
        double value = random.nextDouble() * total;

        for (int i = 0; i < distinct.length - 1; i++) {
            StateDistribution distribution = distinct[i];
            sum += distribution.getWeight();
            if (sum >= value) {
                return distribution;
            }
        }
        if (Math.abs(total - sum - distinct[distinct.length - 1].getWeight()) > 1e-6
        ) {
            throw new IllegalStateException();
        }
        return distinct[distinct.length - 1];
    }

    /**
     * Worker step of one distributed pass. It rebuilds the variable families from the network,
     * reads the sufficient counts stored under a fixed key, and builds start parameters, which use
     * global means and scales when clustering is configured. It then computes statistics over the
     * evidence cursor and writes them under the fixed key that writeMergedResults and
     * distributeInitialization read.
     */
    static void runLearning(Network network, EvidenceReader evidenceReader,
                            InitialStatistics initialStatistics, DistributionIndex distributionIndex, ParameterStatistics statistics,
                            ParameterLearningOptions options,
                            NameValuesReader values, NameValuesWriter results, Random random

    ) {
        VariableFamily[] families = collectVariableGroups(network,
                initialStatistics, distributionIndex, statistics, options);

        // This key must match the one distributeInitialization writes the counts under, and
        // families must be built the same way for the name checks to pass.
        Double[][][] sufficientCounts = readSufficientCounts("32B58A81-C12D-4DA5-877B-98021EBCBD52", values, families);

        final EvidenceSlot[] startParameters = buildStartParameters(families, initialStatistics, statistics, options.getInitialization().getMethod() == InitializationMethod.CLUSTERING);

        SufficientStatistics2 stats = ParameterLearning.computeStatistics(new EvidenceCursor(
                network,
                evidenceReader,
                startParameters),
                network,
                initialStatistics,
                distributionIndex,
                statistics,
                random,
                options,
                families,
                stateCounts(families),
                sufficientCounts);

        SufficientStatistics2.writeStatistics(stats, "5210131A-2F55-42E3-95FB-0CE214A47FC0", network, initialStatistics, results);

    }

    /**
     * Reads each worker's statistics from the shared results key and adds them into the first one
     * read with add2. The sum is written back under the same key.
     */
    public static void writeMergedResults(
            final Network network, final InitialStatistics initialStatistics,
            ResultCursor<NameValuesReader> resultCursor, NameValuesWriter output
    ) {

        SufficientStatistics2 accum = null;
        while (resultCursor.hasMore()) {
            // A fresh SufficientStatistics2 is made for each worker result before its XML is read.
            SufficientStatistics2 stats = new SufficientStatistics2(network, initialStatistics);
            InputStream stream = resultCursor.getResult().read("5210131A-2F55-42E3-95FB-0CE214A47FC0");
            try {
                stats.readXml(network, initialStatistics, stream);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if (accum == null) {
                accum = stats;
            } else {
                accum.add2(stats);
            }

        }
        SufficientStatistics2.writeStatistics(accum, "5210131A-2F55-42E3-95FB-0CE214A47FC0", network, initialStatistics, output);
    }

    /**
     * Coordinator side of the pass. It writes a phase entry and the sufficient counts into the
     * distributer's configuration before distribute is called, so the workers can read them. It
     * then reads the combined statistics back from the returned reader under the results key.
     */
    public static SufficientStatistics2 distributeInitialization(final Network network, Double[][][] sufficientCounts, Distributer<DistributerContext> distributer,
                                                                 VariableFamily[] families, InitialStatistics initialStatistics) {

        writeNamedString("Phase", "CF6EA65A-288B-49B3-8550-F81FD8E3A62E", distributer.getConfiguration());

        writeSufficientCounts("32B58A81-C12D-4DA5-877B-98021EBCBD52", sufficientCounts, distributer.getConfiguration(), families);

        NameValuesReader reader = distributer.distribute(new DistributerContext("Initialization - statistics"));

        SufficientStatistics2 stats = new SufficientStatistics2(network, initialStatistics);

        InputStream stream = reader.read("5210131A-2F55-42E3-95FB-0CE214A47FC0");
        try {
            stats.readXml(network, initialStatistics, stream);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return stats;
    }


    /**
     * Groups variables for initialisation. For each node distribution that
     * ParameterLearning.shouldInitialize accepts, every variable on the tail list becomes a family
     * key, and each variable on the head list is added to that family once. Continuous head
     * variables go to parents and all others to children. A family is created only when the head
     * list is non-empty, and families keep the order in which their key variable was first met.
     */
    public static VariableFamily[] collectVariableGroups(Network network,
                                                         InitialStatistics initialStatistics, DistributionIndex distributionIndex,
                                                         ParameterStatistics statistics, ParameterLearningOptions options
    ) {

        List<VariableFamily> result = new ArrayList<VariableFamily>();
        Map<Variable, VariableFamily> map = new HashMap<Variable, VariableFamily>();

        Map<Variable, Set<Variable>> done = new HashMap<Variable, Set<Variable>>();

        for (int j = 0; j < network.getNodes().size(); j++) {
            Node n = network.getNodes().get(j);
            for (Map.Entry<NodeDistributionKey, Distribution> distribution : n.getDistributions().entrySet()) {
                NodeDistributionKey key = distribution.getKey();
                // Only distributions not keyed to a related node are handled; any other throws.
                if (key.getRelatedNode() != null) {
                    throw new IllegalStateException();
                }
                int order = key.getOrder();
                if (ParameterLearning.shouldInitialize(distributionIndex, n,
                        order, options.getInitialization())) {
                    // initialStatistics maps a node index and distribution order to a slot d,
                    // which indexes both the initial distributions and the statistics.
                    int d = initialStatistics.distributionIndices.get(j).get(order);
                    Distribution initialObj = initialStatistics.distributions[j][d];
                    Distribution initialParameterObj = initialStatistics.sourceDistributions.getDistribution(n, order);
                    SufficientStatistics statsObj = statistics.getDistribution(j, d);

                    List<Variable> tail = new ArrayList<Variable>();
                    List<Variable> head = new ArrayList<Variable>();
                    collectChangedVariables(
                            initialObj,
                            initialParameterObj,
                            statsObj,
                            tail, head);

                    for (Variable child : tail) {

                        for (Variable parent : head) {
                            // add to the list if not added
                            if (!done.containsKey(child)) {
                                done.put(child, new HashSet<Variable>());
                                // new one
                                VariableFamily family = new VariableFamily();
                                family.variable = child;
                                map.put(child, family);
                                result.add(family);
                            }
                            Set<Variable> done2 = done.get(child);
                            if (!done2.contains(parent)) {
                                // mark as done
                                done2.add(parent);

                                if (parent.getValueType() == VariableValueType.CONTINUOUS) {
                                    map.get(child).parents.add(parent);
                                } else {
                                    map.get(child).children.add(parent);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result.toArray(new VariableFamily[result.size()]);
    }

    private static void collectChangedVariables(
            Distribution initialTable,
            Distribution initialParameterTable,
            SufficientStatistics statsTable,
            List<Variable> children,
            List<Variable> parents
    ) {
        // For each variable of the initial table, the head/tail role is looked up in the source
        // distribution at the same variable. A tail variable without hard evidence at column j
        // goes to children, and a head variable with hard evidence goes to parents.
        VariableContextCollection varContext = initialTable.getTable().getSortedVariables();
        for (int j = 0; j < varContext.size(); j++) {
            VariableContext variable = varContext.get(j);
            VariableContext parameterVariable = initialParameterTable.getSortedVariables().get(
                    initialParameterTable.getSortedVariables().indexOf(variable, true));
            HeadTail headTail = parameterVariable.getHeadTail();
            if (!statsTable.isHardEvidence(j)) {
                if (headTail == HeadTail.TAIL) {
                    children.add(variable.getVariable());
                }
            } else {
                if (headTail == HeadTail.HEAD) {
                    parents.add(variable.getVariable());
                }
            }
        }
        // For a conditional linear Gaussian, continuous head variables are also sorted by
        // isObservedHead, using each head variable's own head/tail marker.
        CLGaussian g = initialTable instanceof CLGaussian ? (CLGaussian) initialTable : null;

        if (g != null) {
            for (int j = 0; j < g.getSortedContinuousHead().size(); j++) {
                final VariableContext variable = g.getSortedContinuousHead().get(j);
                initialParameterTable.
                        getSortedVariables().
                        get(
                                initialParameterTable.getSortedVariables().indexOf(variable, true)).getHeadTail();

                if (!statsTable.isObservedHead(j)) {
                    if (variable.getHeadTail() == HeadTail.TAIL) {
                        children.add(variable.getVariable());
                    }
                } else {
                    if (variable.getHeadTail() == HeadTail.HEAD) {
                        parents.add(variable.getVariable());
                    }
                }
            }
        }
    }

    /**
     * Number of states of each family's variable, aligned with families by index.
     */
    public static int[] stateCounts(VariableFamily[] families) {
        int[] result = new int[families.length];
        for (int i = 0; i < families.length; i++) {
            result[i] = families[i].variable.getStates().size();
        }
        return result;
    }

    /**
     * Builds one EvidenceSlot per family, holding its variable, parents and children as arrays.
     * Without clustering, each parent gets mean 0 and scale 1. With clustering, each parent must
     * be continuous and takes the head mean and the square root of the self-pair value from its
     * node's order-0 statistics; for example, 4 gives scale 2. A zero value throws.
     */
    public static EvidenceSlot[] buildStartParameters(VariableFamily families[], InitialStatistics initialStatistics, ParameterStatistics statistics,
                                                      boolean clustering) {
        EvidenceSlot[] result = new EvidenceSlot[families.length];
        for (int i = 0; i < result.length; i++) {
            VariableFamily family = families[i];
            EvidenceSlot parameters = new EvidenceSlot();
            result[i] = parameters;
            parameters.variable = family.variable;
            parameters.parents = family.parents.toArray(new Variable[family.parents.size()]);
            parameters.children = family.children.toArray(new Variable[family.children.size()]);
            parameters.means = new double[family.parents.size()];
            parameters.scales = new double[family.parents.size()];

            for (int j = 0; j < family.parents.size(); j++) {
                if (!clustering) {
                    parameters.means[j] = 0.0;
                    parameters.scales[j] = 1.0;
                } else {
                    // get global variance
                    Variable u = family.parents.get(j);
                    if (u.getValueType() == VariableValueType.DISCRETE) {
                        throw new IllegalStateException();
                    } else {
                        Node n = u.getNode();

                        int n_idx = n.getIndex();
                        // The order-0 distribution is used for the global statistics.
                        int d = initialStatistics.distributionIndices.get(n_idx).get(0); // 0 = order
                        Distribution g_obj = initialStatistics.distributions[n_idx][d];


                        SufficientStatistics stats = statistics.getDistribution(n_idx, d);
                        // Temporal nodes are looked up at slice 0; other nodes are looked up with
                        // a null slice.
                        Integer slice = null;
                        if (u.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                            slice = 0;
                        }
                        // This cast requires the order-0 distribution of a continuous parent to be
                        // a CLGaussian.
                        int col = ((CLGaussian) g_obj).getSortedContinuousHead().indexOf(u, slice);
                        parameters.means[j] = stats.getHeadMean(col);
                        double temp = stats.getSelfPairValue(col);
                        if (temp == 0.0) {
                            throw new IllegalStateException(
                                    String.format("Variable [%s] has zero global variance.", u.getName())
                            );
                        }
                        parameters.scales[j] = Math.sqrt(temp);

                    }
                }
            }
        }
        return result;
    }


    /**
     * Rewrites a contemporal noisy node. Each incoming link gets its own parent copy, and the
     * copies are joined in pairs by new nodes holding a deterministic noisy table until one node
     * remains. A leak copy takes over the node's order-0 distribution. The node then loses its
     * incoming links, is linked from the last joined node and the leak, and gets a deterministic
     * table of its original noisy type. For parents A, B and C, copies a and b are joined into j1,
     * then c and j1 into j2, and the node is linked from j2 and the leak.
     */
    public static NoisyExpansion expandNoisyNode(
            Node node) {

        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
            throw new IllegalArgumentException(
                    String.format("Node has [%s] equal to [%s]", NoisyType.class, NoisyType.NONE)
            );
        }

        Network network = node.getNetwork();

        // Only CONTEMPORAL nodes are accepted; any other temporal type throws.
        if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
            throw new UnsupportedOperationException(
                    "Only supported for non temporal noisy nodes.");
        }

        NameCounter names = new NameCounter();

        NoisyExpansion result = new NoisyExpansion();

        // add parents

        ArrayList<Node> parents = new ArrayList<Node>();

        addParentCopies(node, network, result, parents, names);

        // join them together

        LinkedList<Node> toJoin = new LinkedList<Node>(parents);

        // Pairs are taken from the front and each join is added at the back, so n parent copies
        // produce n - 1 join nodes.
        while (toJoin.size() > 1) {
            Node first = toJoin.removeFirst();
            Node second = toJoin.removeFirst();
            Node copy = node.copy();
            copy.getDistributionOptions().setNoisyType(NoisyType.NONE);

            copy.setName(names.next());
            for (int j = 0; j < copy.getVariables().size(); j++) {
                // Every variable is renamed with a fresh counter suffix, keeping copies apart from
                // the original and from each other.
                copy.getVariables().get(j).setName(copy.getVariables().get(j).getName() + "_" + names.next());
            }

            // add to the network

            network.getNodes().add(copy);
            result.addJoinNode(copy);

            // link from parents to child

            network.getLinks().add(new Link(first, copy));
            network.getLinks().add(new Link(second, copy));

            // fill in copy table

            Table t = copy.newDistribution().getTable();
            // Join nodes use the node's original noisy type, which has not yet been cleared on
            // node itself.
            ParameterLearningUtils
                    .fillNoisyTable(t, node.getDistributionOptions().getNoisyType());
            copy.setDistribution(t);

            // queue this up

            toJoin.addLast(copy);

        }

        // add leak node

        Node leakCopy = node.copy();

        leakCopy.getDistributionOptions().setNoisyType(NoisyType.NONE);

        leakCopy.setName(node.getName() + "_Leak_" + names.next());
        for (int j = 0; j < leakCopy.getVariables().size(); j++) {
            leakCopy.getVariables().get(j).setName(leakCopy.getVariables().get(j).getName() + "_" + names.next());
        }

        network.getNodes().add(leakCopy);
        result.setLeakNode(leakCopy);

        // The leak copy receives a copy of the node's own order-0 distribution, when there is one.
        Distribution m = node.getDistributions().get(new NodeDistributionKey(0, node));
        if (m != null) {
            Distribution l = leakCopy.newDistribution();
            m.getTable().copyTo(l.getTable());
            leakCopy.setDistribution(l);
        }

        // Every incoming link of the node is taken out of the network, from the last one in its
        // list to the first.
        for (int j = node.getLinksIn().size() - 1; j >= 0; j--) {
            network.getLinks().remove(node.getLinksIn().get(j));
        }

        // The noisy type is saved before being cleared, so the node's final table can still be
        // filled with it.
        NoisyType tempNoisy = node.getDistributionOptions().getNoisyType();
        node.getDistributionOptions().setNoisyType(NoisyType.NONE);

        // After the join loop, at most one node is queued: the top join node, or the only parent
        // copy when there was a single parent. With no parents, only the leak links into the node.
        if (toJoin.size() > 0) {
            Node last = toJoin.removeFirst();
            network.getLinks().add(new Link(last, node));
        }

        network.getLinks().add(new Link(leakCopy, node));

        // The node's new table is filled with the noisy pattern over its new parents instead of
        // keeping its old parameters.
        Table t = node.newDistribution().getTable();
        fillNoisyTable(t, tempNoisy);
        node.setDistribution(t);

        return result;

    }


    /**
     * Copy the node for each parent.
     */
    private static void addParentCopies(Node node, Network network,
                                        NoisyExpansion noisyExpansion, List<Node> parents2, NameCounter names) {

        // For each incoming link, the node is copied with its noisy type cleared and renamed using
        // the parent's name and a counter. The copy's variables are mapped to the original's by
        // position, and the copy is added to the network linked from that parent. If the node has
        // an order-0 distribution keyed to that parent, its values are carried into the copy's
        // table.
        Node newCopy;

        for (Link link : node.getLinksIn()) {
            final HashMap<Variable, Variable> map = new HashMap<Variable, Variable>();
            final Node parent = link.getFrom();
            newCopy = node.copy();
            newCopy.getDistributionOptions().setNoisyType(NoisyType.NONE);

            String copyName = parent.getName() + " - " + node.getName() + "_" + names.next();
            newCopy.setName(copyName);

            // replace variables

            for (int i = 0; i < newCopy.getVariables().size(); i++) {
                final Variable var = newCopy.getVariables().get(i);
                var.setName(parent.getName() + " - " + var.getName() + "_" + names.next());
                // The mapping pairs variables by index, so it depends on copy() keeping the
                // variables in the same order.
                map.put(var, node.getVariables().get(i));
            }

            //-- add to model
            network.getNodes().add(newCopy);

            //-- add to parent dictionary

            network.getLinks().add(new Link(parent, newCopy));

            //-- copy the distribution

            newCopy.newDistribution().getTable();
            final Distribution parentDistribution = node
                    .getDistributions().get(new NodeDistributionKey(0, parent));
            if (parentDistribution != null) {
                Table table = newCopy.newDistribution().getTable();
                List<Variable> variables =
                        new ArrayList<Variable>();
                // The copy's sorted variables are translated through the map to the original
                // node's variables. Those without a mapping, such as the parent's, are kept as
                // they are.
                for (int i = 0; i < table.getSortedVariables().size(); i++) {
                    Variable variable = table.getSortedVariables().get(i).getVariable();
                    Variable val = map.get(variable);
                    if (val != null) {
                        variables.add(val);
                    } else {
                        variables.add(variable);
                    }
                }
                // The iterator walks the source table in the order of the copy's variables, so
                // step i reads the source value that belongs at the copy's flat index i.
                TableIterator iterator = new TableIterator(parentDistribution.getTable(), variables, null);

                for (int i = 0; i < table.size(); i++, iterator.increment()) {
                    table.set(i, iterator.getValue());
                }

                newCopy.setDistribution(table);
            }

            parents2.add(newCopy);

            // keep a list of the copies

            noisyExpansion.addParentCopy(parent, newCopy);

        }
    }

    /**
     * Fills a deterministic noisy table. Variables are ordered with tail variables first and head
     * variables last, and the table is walked in that order. For each tail combination, the head
     * entry whose index equals the largest tail state is set to 1.0 and the rest to 0.0. For
     * example, tail states (1, 0) with a three-state head give 0, 1, 0. Only NOISY_OR_MAX is
     * filled; any other type throws.
     */
    static void fillNoisyTable(Table t, NoisyType tempNoisy) {

        // Used only as a holder for the iterator, state buffer and head list, which are cast back
        // to their types below.
        IteratorState setup = new IteratorState<>();
        List<VariableContext> sortedVariables2 = new ArrayList<VariableContext>(t.getSortedVariables().size());

        setup.third = new ArrayList<VariableContext>();

        for (int j = 0; j < t.getSortedVariables().size(); j++) {
            VariableContext var = t.getSortedVariables().get(j);
            if (var.getHeadTail() == HeadTail.HEAD) {
                ((List<VariableContext>) setup.third).add(var);
            } else {
                sortedVariables2.add(var);
            }
        }
        sortedVariables2.addAll((Collection<VariableContext>) setup.third);
        setup.first = new TableIterator(t, sortedVariables2);
        setup.second = new int[t.getSortedVariables().size()];

        TableIterator iterator = (TableIterator) setup.first;
        int scope[] = (int[]) setup.second;
        List<VariableContext> currentVariables = (List<VariableContext>) setup.third;
        // Product of the state counts of all head variables, for example 3 for one three-state
        // head.
        int headCombinationSize = 1;
        for (int n = 0; n < currentVariables.size(); n++) {
            final Variable z = currentVariables.get(n).getVariable();
            headCombinationSize *= z.getStates().size();
        }
        int noisySetSize;
        // Number of tail combinations; for example, 12 entries over 3 head combinations gives 4.
        noisySetSize = t.size() / headCombinationSize;

        for (int i = 0; i < noisySetSize; i++) {
            iterator.getStates(scope);

            int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
            // Because of the reordering, the tail states fill the first positions of scope, and
            // only those are scanned for the largest state index.
            for (int k = 0; k < scope.length - currentVariables.size(); k++){
                min = Math.min(scope[k], min);
                max = Math.max(scope[k], max);
            }

            // k runs over the head combinations of the current tail combination, and the entry
            // where k equals the largest tail state gets 1.0.
            for (int k = 0; k < headCombinationSize; k++) {
                double value;
                if (tempNoisy == NoisyType.NOISY_OR_MAX) {
                    value = max == k ? 1.0 : 0.0;
                } else if (tempNoisy == NoisyType.NONE) {
                    throw new IllegalArgumentException("Noisy type cannot be none");
                } else {
                    throw new IllegalArgumentException(String.format("Noisy type [%s] not recognized", tempNoisy));
                }
                iterator.setValue(value);
                iterator.increment();
            }
        }
    }

    /**
     * Weighted sampling without replacement within each group. Each item gets the key log(u) / w,
     * and each group keeps the requiredCounts items with the largest keys in a TreeMap, whose
     * firstKey is the smallest key kept. The number of groups is fixed by the first result read
     * from the cursor.
     */
    public static <T> T[][] reservoirSample(
            ResultCursor<T[][]> data,
            UnaryFunction<T, Double> vectorWeights,
            int requiredCounts,
            Random random,
            final UnaryFunction<Integer, T[]> arrConstructor,
            final UnaryFunction<Integer, T[][]> arr2Constructor
    ) {

        // each item gets the key log(u) / w, with u uniform in [0, 1);
        // items with the highest keys are kept

        List<TreeMap<Double, T>> dataSubSet = null;

        // step1 - reservoir sample

        while (data.hasMore()) {
            T[][] dataValues = data.getResult();
            if (dataSubSet == null) {
                dataSubSet = new ArrayList<TreeMap<Double, T>>(dataValues.length);
                for (int i = 0; i < dataValues.length; i++) {
                    dataSubSet.add(new TreeMap<Double, T>());
                }
            }

            for (int i = 0; i < dataValues.length; i++) {
                T[] dataI = dataValues[i];
                for (T aDataI : dataI) {
                    TreeMap<Double, T> dataSubSetI = dataSubSet.get(i);
                    double u = random.nextDouble();
                    double w = vectorWeights.apply(aDataI);
                    // A larger weight brings the key closer to 0, which is larger. With u = 0.5,
                    // weight 1 gives -0.693 and weight 2 gives -0.347, so the heavier item wins.
                    double key = Math.log(u) / w; // Math.Pow(u, 1.0 / w) i.e avoid
                    // overflow
                    if (dataSubSetI.size() <= 0 || dataSubSetI.size() < requiredCounts) {
                        dataSubSetI.put(key, aDataI);
                    } else {

                        // Once the group is full, a new item replaces the smallest kept key only
                        // when its own key is strictly larger.
                        double firstKey = dataSubSetI.firstKey();

                        if (key > firstKey) {
                            dataSubSetI.remove(firstKey);
                            dataSubSetI.put(key, aDataI);
                        }
                    }
                }
            }
        }

        T[][] result = arr2Constructor.apply(dataSubSet.size());

        for (int i = 0; i < result.length; i++) {
            TreeMap<Double, T> sample = dataSubSet.get(i);
            // Items come out in ascending key order, so the most favoured item in each group is
            // last.
            result[i] = sample.values().toArray(arrConstructor.apply(sample.size()));
        }
        return result;
    }

    /**
     * Direct copy of the parameters, matching variables through the dictionary.
     */
    public static void copyParameters(Distribution before, Distribution after, Map<Variable, Variable> varDictionary) {
        // order[i] is the position in after of before's i-th variable. The destination iterator
        // walks after's table in before's variable order, so it moves in step with before's flat
        // index i, and each value lands in the matching cell.
        int order[] = matchIndices(before.getTable().getSortedVariables(), after.getTable().getSortedVariables(), varDictionary);

        VariableContext destinations[] = new VariableContext[after.getTable().getSortedVariables().size()];
        for (int i = 0; i < destinations.length; i++) {
            destinations[i] = after.getTable().getSortedVariables().get(order[i]);
        }

        TableIterator it_dest = new TableIterator(after.getTable(), Arrays.asList(destinations));

        int headOrder[] = null;
        int tailOrder[] = null;
        CLGaussian gaussianBefore = before instanceof CLGaussian ? (CLGaussian) before : null;
        CLGaussian gaussianAfter = after instanceof CLGaussian ? (CLGaussian) after : null;
        // For Gaussians, the head and tail indexes are remapped the same way; after must then also
        // be a CLGaussian with matching layout.
        if (gaussianBefore != null) {
            headOrder = matchIndices(gaussianBefore.getSortedContinuousHead(), gaussianAfter.getSortedContinuousHead(), varDictionary);
            tailOrder = matchIndices(gaussianBefore.getSortedContinuousTail(), gaussianAfter.getSortedContinuousTail(), varDictionary);
        }

        for (int i = 0; i < before.getTable().size(); i++, it_dest.increment()) {
            it_dest.setValue(before.getTable().get(i));

            if (gaussianBefore != null) {
                // The row comes from the destination iterator, so Gaussian parameters are written
                // to the same cell as the table value.
                final int row = it_dest.getRow();
                for (int j = 0; j < headOrder.length; j++) {
                    final int head_j = headOrder[j];
                    gaussianAfter.setMean(row, head_j, gaussianBefore.getMean(i, j));
                    // Covariances are read only for k >= j in before's indexing; after the
                    // remapping the destination pair can fall in either order.
                    for (int k = j; k < headOrder.length; k++) {
                        gaussianAfter.setCovariance(row, head_j, headOrder[k], gaussianBefore.getCovariance(i, j, k));
                    }
                    for (int k = 0; k < tailOrder.length; k++) {
                        gaussianAfter.setWeight(row, head_j, tailOrder[k], gaussianBefore.getWeight(i, j, k));
                    }
                }
            }
        }
    }


    /**
     * For each variable in before, the dictionary gives its counterpart, which is then found in
     * after at the same time slice. The two collections must be the same size.
     */
    private static int[] matchIndices(VariableContextCollection before, VariableContextCollection after, Map<Variable, Variable> varDictionary) {
        if (before.size() != after.size()) {
            throw new IllegalStateException();
        }

        int[] order = new int[before.size()];
        for (int j = 0; j < before.size(); j++) {
            final VariableContext beforeVar = before.get(j);
            order[j] = after.indexOf(varDictionary.get(beforeVar.getVariable()), beforeVar.getTime());

        }
        return order;
    }

    /**
     * Positive-definiteness test with a margin of zero: every pivot must be strictly positive.
     */
    static boolean isPositiveDefinite(
            final CLGaussian item, int state
    ) {
        return isPositiveDefiniteWithMargin(item, state, 0.0);
    }

    /**
     * Runs a Cholesky factorisation of one state's covariance into a jagged lower-triangular array
     * and fails as soon as a pivot is not above margin. For example, variances 4 and 1 with
     * covariance 1 give l00 = 2, l10 = 0.5 and pivot 1 - 0.25 = 0.75, so the test passes;
     * covariance 2 gives l10 = 1 and pivot 0, so it fails.
     */
    static boolean isPositiveDefiniteWithMargin(
            final CLGaussian item, int state, double margin) {
        // Cholesky decomposition

        if (margin < 0.0) {
            throw new IllegalArgumentException();
        }

        int n_head = item.getSortedContinuousHead().size();

        double[][] l = new double[n_head][];
        for (int i = 0; i < n_head; i++) {
            l[i] = new double[i + 1];
        }

        for (int i = 0; i < n_head; i++) {
            double[] li = l[i];
            double sumSq = 0;
            for (int j = 0; j < i; j++) {
                double[] lj = l[j];
                double sum = 0;
                for (int k = 0; k < j; k++) {
                    sum += li[k] * lj[k];
                }
                // Off-diagonal factor for row i: the covariance minus the dot product of the
                // earlier factors, divided by column j's pivot root.
                double val = (item.getCovariance(state, i, j) - sum) / lj[j];
                li[j] = val;
                sumSq += val * val;
            }
            double diag = item.getVariance(state, i) - sumSq;
            // Written as a negation so that a NaN pivot also fails.
            if (!(diag > margin)) {
                return false;
            }

            li[i] = Math.sqrt(diag);
        }

        return true;
    }

}
