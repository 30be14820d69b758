package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;

import javax.xml.stream.XMLStreamException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * The static helpers shared by the inference engines: evidence propagation, query checks and
 * splitting, retraction, the elimination-order search, log-likelihood, normalizers and the
 * mapping of queries and evidence onto network copies.
 */
final class InferenceHelper {

    private InferenceHelper() {
    }

    /** Throws when the options carry a cancellation that has been cancelled. */
    static void checkCancellation(QueryOptions options) {
        throw new UnsupportedOperationException("pending");
    }

    /** The latest time with evidence on the given variables, or null when none has a time. */
    static Integer computeMaxTime(Evidence evidence, Variable[] variables, int count, Integer terminalTime) {
        throw new UnsupportedOperationException("pending");
    }

    /** The larger of two times, where null is below any time. */
    static Integer maxTime(Integer a, Integer b) {
        return a == null ? b : b == null ? a : Math.max(a, b);
    }

    /** The latest context time of a distribution; a context of a terminal node counts at the terminal time. */
    static Integer maxTimeOfDistribution(Distribution distribution, Integer terminalTime) {
        throw new UnsupportedOperationException("pending");
    }

    /** Copies source into work with the evidence it implies; inconsistent is set true when the evidence is impossible. */
    static Evidence propagateEvidence(Network network, Evidence source, Evidence work, ValueHolder<Boolean> inconsistent, Variable[] variables, int count) {
        throw new UnsupportedOperationException("pending");
    }

    /** Throws when a query cannot be answered. */
    static void validateQuery(Distribution distribution, Evidence evidence, QueryOptions options, boolean allowContinuousTail) {
        throw new UnsupportedOperationException("pending");
    }

    /** True when the options retract query evidence and a variable of the query has evidence. */
    static boolean needsRetraction(Distribution distribution, QueryOptions options, Evidence evidence) {
        throw new UnsupportedOperationException("pending");
    }

    /** Answers one query on the nested engine with the evidence on its own variables retracted. */
    static void queryWithRetraction(QueryDistribution query, QueryOptions options, Inference nested, QueryOptions nestedOptions, QueryOutput nestedOutput, Evidence evidence, Evidence nestedEvidence, Flag retracted) throws InconsistentEvidenceException {
        throw new UnsupportedOperationException("pending");
    }

    /** Sets a distribution with no variables to 1 and returns true; false otherwise. */
    static boolean setScalarDistribution(Distribution distribution) {
        throw new UnsupportedOperationException("pending");
    }

    /** Answers, with no propagation, a query that one node's distribution and the evidence settle. */
    static boolean trySingleNodeQuery(Distribution distribution, Evidence evidence, Network network, PropagationMethod method) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * True when some variables of the query have hard evidence; then result.second is true when
     * all do, and otherwise result.first is a distribution over the rest.
     */
    static boolean splitEvidenceVariables(Distribution distribution, Evidence evidence, VariableContextList free, VariableContextList observed, VariableContextList scratch, PairHolder<Distribution, Boolean> result) {
        throw new UnsupportedOperationException("pending");
    }

    /** Fills a query all of whose variables have hard evidence. */
    static void setEvidenceDistribution(Distribution distribution, Evidence evidence) {
        throw new UnsupportedOperationException("pending");
    }

    /** Fills the original query from the result over its free variables and the evidence on the others. */
    static void copyEvidenceIntoDistribution(Distribution original, Distribution reduced, Evidence evidence) {
        throw new UnsupportedOperationException("pending");
    }

    /** Calls action once for each distinct node and time of the contexts. */
    static void forEachChangedNodeTime(List<VariableContext> contexts, PairConsumer<Node, Integer> action) {
        throw new UnsupportedOperationException("pending");
    }

    /** As forEachChangedNodeTime, over the first count contexts. */
    static void forEachChangedNodeTimeArray(VariableContext[] contexts, int count, PairConsumer<Node, Integer> action) {
        throw new UnsupportedOperationException("pending");
    }

    /** The key of a node at a time: its index plus time times the node count. */
    static int nodeIndex(Node node, Integer time, int nodeCount) {
        return node.getIndex() + (time == null ? 0 : time) * nodeCount;
    }

    /** The key of a variable at a time: its index plus time times the variable count. */
    static int variableIndex(Variable variable, Integer time, int variableCount) {
        return variable.getIndex() + (time == null ? 0 : time) * variableCount;
    }

    /** Numbers the distinct nodes and times of the factors, and lists the tasks of each factor. */
    static void buildIndexMaps(Network network, Distribution[] factors, int factorCount, QuadHolder<int[][], Map, NodeList, IntegerList> result) {
        throw new UnsupportedOperationException("pending");
    }

    /** The number of joint states of each node. */
    static int[] computeStateCounts(int count, Node[] nodes) {
        throw new UnsupportedOperationException("pending");
    }

    /** The state and elimination rank of each task. */
    static void computeTaskStates(int taskCount, Distribution[] factors, boolean hasGaussian, int nodeCount, Map indexMap, Evidence evidence, PairHolder<ProcessState[], int[]> result) {
        throw new UnsupportedOperationException("pending");
    }

    /** Chooses an elimination order and emits one cluster per eliminated task. */
    static void runSearch(int[][] factorTasks, int taskCount, ProcessState[] states, int[] ranks, int[] stateCounts, SampleListener listener) {
        throw new UnsupportedOperationException("pending");
    }

    /** log P(evidence) over the given evidence nodes and times. */
    static double computeLogLikelihood(Network network, QueryOptions options, TemporalPropagator propagator, Evidence evidence, FactorCache cache, Node[] nodes, Integer[] times, int count, Integer maxTime, boolean relevanceOnly) {
        throw new UnsupportedOperationException("pending");
    }

    /** Lists each distinct node and time that has evidence, after clearing the lists. */
    static void collectQueryNodes(Evidence evidence, Variable[] variables, int count, Integer maxTime, NodeList nodes, IntegerList times, Network network, PropagationMethod method) {
        throw new UnsupportedOperationException("pending");
    }

    /** Copies the common settings; with includeOutputs, the log-likelihood and conflict requests too. */
    static void copyOptions(QueryOptions from, QueryOptions to, boolean includeOutputs) {
        throw new UnsupportedOperationException("pending");
    }

    /** Normalizes a query result; throws when it is all zero. */
    static void normalizeTable(Table table, QueryOptions options) throws InconsistentEvidenceException {
        throw new UnsupportedOperationException("pending");
    }

    /** Scales the table to sum to 1: first is the sum, second its log. */
    static void normalizeDistribution(Distribution distribution, PairHolder<Double, Double> result) {
        throw new UnsupportedOperationException("pending");
    }

    static void normalizeTableValues(Table table, PairHolder result) {
        throw new UnsupportedOperationException("pending");
    }

    static void normalizeTableRange(Table table, PairHolder<Double, Double> result) {
        throw new UnsupportedOperationException("pending");
    }

    static void normalizeLogTable(Table table, PairHolder<Double, Double> result) {
        throw new UnsupportedOperationException("pending");
    }

    static void logSumNormalize(double[] logs, double total, PairHolder<Double, Double> result) {
        throw new UnsupportedOperationException("pending");
    }

    /** A new distribution, the node's distribution with the evidence at time applied. */
    static Distribution instantiateEvidence(Node node, Distribution distribution, Evidence evidence, Integer time, boolean normalize, PairHolder result) {
        throw new UnsupportedOperationException("pending");
    }

    static boolean isNegativeInfinity(double value) {
        return value == Double.NEGATIVE_INFINITY;
    }

    /** log(exp(a) + exp(b)) without overflow. */
    static double logSumExp(double a, double b) {
        if (a == Double.NEGATIVE_INFINITY) {
            return b;
        }
        if (b == Double.NEGATIVE_INFINITY) {
            return a;
        }
        double max = Math.max(a, b);
        return max + Math.log(Math.exp(a - max) + Math.exp(b - max));
    }

    /** Eliminates every variable the query lacks from the product of the factors, into the query. */
    static void runMultiFactorQuery(Network network, QueryOptions options, Distribution[] factors, Distribution query, Evidence evidence, FactorCache cache, ValueHolder<Double> logLikelihood, DistributionCache results, boolean normalize) {
        throw new UnsupportedOperationException("pending");
    }

    static void marginalizeInto(Distribution target, Distribution source, PropagationMethod method) {
        target.marginalize(source, method);
    }

    /** Folds each factor into a later one that holds all its variables; returns the count left. */
    static int mergeFactors(Distribution[] factors, int count, boolean copy) {
        throw new UnsupportedOperationException("pending");
    }

    /** Writes the joint result of split divided by the marginal over the tail into the original query. */
    static void passMessage(QueryDistribution split, Distribution tail, QueryDistribution original) {
        throw new UnsupportedOperationException("pending");
    }

    static void copyEvidence(Evidence source, Evidence target, Map<Variable, Variable> map) {
        throw new UnsupportedOperationException("pending");
    }

    static void copyQueryDistributions(QueryDistributionCollection source, QueryDistributionCollection target, Map<Variable, Variable> map) {
        throw new UnsupportedOperationException("pending");
    }

    static void remapQueryDistributions(QueryDistributionCollection source, QueryDistributionCollection target, Map<Variable, Variable> map) {
        throw new UnsupportedOperationException("pending");
    }

    static void copyQueryResults(QueryDistributionCollection target, QueryDistributionCollection source, Map<Variable, Variable> map) {
        throw new UnsupportedOperationException("pending");
    }

    static void copyDistributions(QueryDistributionCollection target, QueryDistributionCollection source, Map<Variable, Variable> map) {
        throw new UnsupportedOperationException("pending");
    }

    static void expandNoisyNode(Node node) {
        throw new UnsupportedOperationException("pending");
    }

    static Variable findCommonUtilityVariable(List<Variable> variables) {
        throw new UnsupportedOperationException("pending");
    }

    static void readEvidenceXml(DefaultEvidence evidence, InputStream input) throws XMLStreamException {
        throw new UnsupportedOperationException("pending");
    }

    static void writeEvidenceXml(DefaultEvidence evidence, OutputStream output) throws XMLStreamException {
        throw new UnsupportedOperationException("pending");
    }

    static void checkVariable(Variable variable, Integer time, int variableCount) {
        throw new UnsupportedOperationException("pending");
    }

    static void validateOptions(QueryOptions options) {
        throw new UnsupportedOperationException("pending");
    }

    /** The largest absolute difference between the entries of two tables of one layout. */
    static double maxDifference(Distribution a, Distribution b) {
        throw new UnsupportedOperationException("pending");
    }

    // Gaussian members (issue 4)

    static Distribution applyEvidence(CLGaussian gaussian, Evidence evidence, ValueHolder<Double> logDensity) {
        throw new UnsupportedOperationException("pending");
    }

    static CLGaussian instantiateHeadEvidence(CLGaussian gaussian, PairHolder<Double, Double> normalizer, Variable variable, Integer time, Double value) {
        throw new UnsupportedOperationException("pending");
    }

    static Distribution[] combineGaussians(Distribution[] factors, Distribution query, Evidence evidence, ValueHolder<Double> logLikelihood) {
        throw new UnsupportedOperationException("pending");
    }

    static void updateVariances(RunningCovariance a, RunningCovariance b, CLGaussian gaussian, int row, double c, double d, boolean e, ScoreHolder score, double f, boolean g, UnaryFunction unary, BinaryFunction binary) {
        throw new UnsupportedOperationException("pending");
    }
}
