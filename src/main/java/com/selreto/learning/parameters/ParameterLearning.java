package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.ParameterCounter;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.InferenceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Learns the distributions of a network from data, and sets them on the network's nodes, those that
 * were null included.
 * <p>
 * Each iteration is an expectation maximization step. The E-step adds each case to the statistics
 * of each distribution being learned: a case whose family of variables is observed adds its counts
 * (and continuous values) directly, any other asks the factory's inference for the posterior of
 * the family. The M-step turns the statistics into distributions: a discrete distribution is
 * (count + a) / (row total), where the Dirichlet hyperparameters a add up to
 * {@link Priors#getDiscrete()} over the table, spread evenly ({@link DiscretePriorMethod#UNIFORM})
 * or as the frequencies of the observed data ({@link DiscretePriorMethod#FREQUENCIES}); a
 * continuous one is fitted to the joint statistics of its continuous variables with
 * {@link ParameterLearningUtils#fitGaussian}, whose variances lean towards the variances of the
 * observed data with strength {@link Priors#getContinuous()}, and is then conditioned on its
 * continuous parents. With complete data the first M-step gives the result.
 * <p>
 * Distributions that are initialized start from the priors alone, updated with the statistics of
 * an initial pass over the data: SAMPLING keeps each case with the sampling probability; AUTO and
 * CLUSTERING keep every case, and give each variable that is never observed the state of the
 * nearest k-means centre of the observed variables of its family. Any other missing state in that
 * pass is drawn at random. Other distributions start from the node's distribution.
 * <p>
 * Iteration stops at convergence (the change in log-likelihood, or the largest change of a
 * parameter, within the tolerance), at the iteration limit, or when the options' stop is set
 * between iterations; cancellation throws {@link CancellationException}, leaving on the nodes the
 * distributions of the last complete iteration.
 */
public final class ParameterLearning {

    private Network network;
    private InferenceFactory inferenceFactory;

    public ParameterLearning(Network network, InferenceFactory inferenceFactory) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        if (inferenceFactory == null) {
            throw new NullPointerException("inferenceFactory");
        }
        this.network = network;
        this.inferenceFactory = inferenceFactory;
    }

    /**
     * Learns every distribution of every node.
     */
    public ParameterLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, ParameterLearningOptions options) {
        List<DistributionSpecification> specifications = new ArrayList<DistributionSpecification>();
        for (Node node : network.getNodes()) {
            for (NodeDistributionKey key : node.getDistributions().getKeys()) {
                specifications.add(new DistributionSpecification(node, key));
            }
        }
        return learn(evidenceReaderCommand, specifications, options);
    }

    /**
     * Learns the distributions named by the specifications; the others are left as they are.
     */
    public ParameterLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<DistributionSpecification> distributionSpecifications,
                                         ParameterLearningOptions options) {
        if (evidenceReaderCommand == null) {
            throw new NullPointerException("evidenceReaderCommand");
        }
        if (options.getTimeSeriesMode() == TimeSeriesMode.ROLLING) {
            throw new UnsupportedOperationException("Rolling time series are not supported.");
        }
        final DistributionIndex index = new DistributionIndex(distributionSpecifications);
        ParameterLearningOutput output = new ParameterLearningOutput();
        int seed = options.getSeed() != null ? options.getSeed() : new Random().nextInt(Integer.MAX_VALUE);
        output.setSeed(seed);
        Random random = new Random(seed);
        int threads = options.getMaximumConcurrency() != null ? options.getMaximumConcurrency() : Runtime.getRuntime().availableProcessors();

        InitialStatistics initial = createInitialStatistics(network);
        ParameterStatistics statistics;
        EvidenceReader reader = evidenceReaderCommand.executeReader();
        try {
            statistics = ParameterStatistics.learn(network, reader, threads, new BinaryFunction<Node, Integer, Boolean>() {
                @Override
                public Boolean apply(Node node, Integer order) {
                    return hasSpecification(index, node, order);
                }
            }, options);
        } finally {
            reader.close();
        }
        ParameterLearningUtils.checkExpressLimit(statistics.getRecordCount(), 1);
        output.setUnweightedCaseCount(statistics.getRecordCount());
        output.setWeightedCaseCount(statistics.getTotalWeight());

        List<LearningTask> tasks = createTasks(network, initial, index, statistics);
        SufficientStatistics2 start = initialize(evidenceReaderCommand, initial, index, statistics, random, options);
        Distribution[] current = new Distribution[tasks.size()];
        for (int i = 0; i < current.length; i++) {
            LearningTask task = tasks.get(i);
            current[i] = shouldInitialize(index, task.node, task.order, options.getInitialization())
                    ? maximize(task, start, null, options.getPriors()) : task.node.getDistributions().get(task.order);
            task.node.getDistributions().set(task.specification.getKey(), current[i]);
        }

        ParameterLearningContext[] contexts = new ParameterLearningContext[threads];
        for (int c = 0; c < threads; c++) {
            contexts[c] = new ParameterLearningContext(network, initial, inferenceFactory.createInferenceEngine(network),
                    inferenceFactory.createQueryOptions(), inferenceFactory.createQueryOutput(), options);
            contexts[c].tasks.addAll(tasks);
        }
        Double logLikelihood = null;
        int iteration = 0;
        while (iteration < options.getMaximumIterations() && !options.getStopping().getStop()) {
            if (options.getCancellation().getCancel()) {
                throw new CancellationException();
            }
            SufficientStatistics2 expected = expectation(evidenceReaderCommand, contexts, options);
            iteration++;
            Double delta = null;
            if (options.getConvergenceMethod() == ConvergenceMethod.PARAMETERS) {
                delta = 0.0;
            } else if (logLikelihood != null) {
                delta = expected.logLikelihood - logLikelihood;
            }
            logLikelihood = expected.logLikelihood;
            for (int i = 0; i < current.length; i++) {
                Distribution next = maximize(tasks.get(i), expected, current[i], options.getPriors());
                if (options.getConvergenceMethod() == ConvergenceMethod.PARAMETERS) {
                    delta = Math.max(delta, ParameterLearningUtils.maxParameterDifference(current[i], next));
                }
                current[i] = next;
                tasks.get(i).node.getDistributions().set(tasks.get(i).specification.getKey(), next);
            }
            if (options.getProgress() != null) {
                reportProgress(options.getProgress(), iteration, logLikelihood, delta);
            }
            if (delta != null && Math.abs(delta) <= options.getToleranceOrDefault()) {
                output.setConverged(true);
                break;
            }
        }
        output.setIterationCount(iteration);
        output.setLogLikelihood(logLikelihood);
        if (logLikelihood != null) {
            output.setBIC(logLikelihood - 0.5 * ParameterCounter.getParameterCountLong(network) * Math.log(statistics.getTotalWeight()));
        }
        return output;
    }

    static boolean hasSpecification(DistributionIndex index, Node node, int order) {
        return index.findSpecification(node, order) != null;
    }

    /**
     * A distribution is initialized when it is specified and is null, or else when its
     * specification, or failing that the options, say so.
     */
    static boolean shouldInitialize(DistributionIndex index, Node node, int order, InitializationOptions options) {
        DistributionSpecification specification = index.findSpecification(node, order);
        if (specification == null) {
            return false;
        }
        if (node.getDistributions().get(specification.getKey()) == null) {
            return true;
        }
        if (specification.getInitialize() != null) {
            return specification.getInitialize();
        }
        return options.getInitializeDistributions();
    }

    /**
     * The initialization pass: each case that is kept (all of them, or each with the sampling
     * probability when the method is SAMPLING) gets, for each family, the state of its nearest
     * centre (a random state where the family has no centres) and, for every other missing state of
     * a distribution to initialize, a random state; it then counts as complete data for those
     * distributions.
     */
    static SufficientStatistics2 computeStatistics(EvidenceCursor cursor, Network network, InitialStatistics initialStatistics,
                                                   DistributionIndex distributionIndex, ParameterStatistics statistics, Random random,
                                                   ParameterLearningOptions options, VariableFamily[] families, int[] stateCounts,
                                                   Double[][][] centres) {
        SufficientStatistics2 result = new SufficientStatistics2(network, initialStatistics);
        result.reset(false);
        List<LearningTask> tasks = new ArrayList<LearningTask>();
        for (LearningTask task : createTasks(network, initialStatistics, distributionIndex, statistics)) {
            if (shouldInitialize(distributionIndex, task.node, task.order, options.getInitialization())) {
                tasks.add(task);
            }
        }
        WeightedValues[][] norms = new WeightedValues[families.length][];
        for (int f = 0; f < families.length; f++) {
            if (centres[f] != null) {
                norms[f] = ParameterLearningUtils.toSumStats2(centres[f]);
            }
        }
        boolean sampling = options.getInitialization().getMethod() == InitializationMethod.SAMPLING;
        Evidence evidence = new DefaultEvidence(network);
        int[] assignment = new int[1];
        try {
            while (cursor.hasMore()) {
                if (sampling && random.nextDouble() >= options.getInitialization().getSamplingProbability()) {
                    continue;
                }
                cursor.fillEvidence(evidence);
                StateDistribution[][] rows = cursor.getResult();
                for (int f = 0; f < families.length; f++) {
                    Variable variable = families[f].variable;
                    for (int t = 0; t < rows[f].length; t++) {
                        if (centres[f] != null) {
                            ParameterLearningUtils.minCostWithAssignment(rows[f][t], 1.0, centres[f], assignment, 0, norms[f]);
                        } else {
                            assignment[0] = random.nextInt(stateCounts[f]);
                        }
                        evidence.setState(variable, assignment[0], variable.getNode().getTemporalType() == TemporalType.TEMPORAL ? t : null);
                    }
                }
                int last = evidence.getMaxTime() == null ? 0 : evidence.getMaxTime();
                for (LearningTask task : tasks) {
                    for (int t = 0; t <= last; t++) {
                        if (orderAt(task.node, t, last) == task.order) {
                            for (VariableContext c : task.shape.getTable().getSortedVariables()) {
                                if (evidence.getState(c.getVariable(), timeAt(c, t)) == null) {
                                    evidence.setState(c.getVariable(), random.nextInt(c.getVariable().getStates().size()), timeAt(c, t));
                                }
                            }
                            accumulate(result, task, evidence, t, evidence.getWeight());
                        }
                    }
                }
                result.caseCount++;
                result.totalWeight += evidence.getWeight();
            }
        } finally {
            cursor.advance();
        }
        return result;
    }

    /**
     * For each node, the all-head shape of each of its distributions, in the order of its keys.
     */
    private static InitialStatistics createInitialStatistics(Network network) {
        InitialStatistics initial = new InitialStatistics();
        initial.sourceDistributions = new DistributionCache(network);
        initial.distributions = new Distribution[network.getNodes().size()][];
        initial.distributionIndices = new ArrayList<Map<Integer, Integer>>();
        for (Node node : network.getNodes()) {
            Map<Integer, Integer> slots = new HashMap<Integer, Integer>();
            List<Distribution> shapes = new ArrayList<Distribution>();
            for (NodeDistributionKey key : node.getDistributions().getKeys()) {
                Distribution source = initial.sourceDistributions.getDistribution(node, key.getOrder());
                slots.put(key.getOrder(), shapes.size());
                shapes.add(source instanceof CLGaussian ? new CLGaussian(source.getSortedVariables(), HeadTail.HEAD)
                        : new Table(source.getSortedVariables(), HeadTail.HEAD));
            }
            initial.distributions[node.getIndex()] = shapes.toArray(new Distribution[shapes.size()]);
            initial.distributionIndices.add(slots);
        }
        return initial;
    }

    private static List<LearningTask> createTasks(Network network, InitialStatistics initial, DistributionIndex index, ParameterStatistics statistics) {
        List<LearningTask> tasks = new ArrayList<LearningTask>();
        for (Node node : network.getNodes()) {
            for (NodeDistributionKey key : node.getDistributions().getKeys()) {
                DistributionSpecification specification = index.findSpecification(node, key.getOrder());
                if (specification != null) {
                    LearningTask task = new LearningTask();
                    task.specification = specification;
                    task.node = node;
                    task.order = key.getOrder();
                    task.slot = initial.distributionIndices.get(node.getIndex()).get(task.order);
                    task.shape = initial.distributions[node.getIndex()][task.slot];
                    task.template = initial.sourceDistributions.getDistribution(node, task.order);
                    task.global = statistics.getDistribution(node.getIndex(), task.slot);
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * Clusters (unless the method is SAMPLING) the families of the variables that are never
     * observed, then runs the initialization pass.
     */
    private SufficientStatistics2 initialize(EvidenceReaderCommand command, InitialStatistics initial, DistributionIndex index,
                                             ParameterStatistics statistics, Random random, ParameterLearningOptions options) {
        InitializationOptions initialization = options.getInitialization();
        boolean clustering = initialization.getMethod() != InitializationMethod.SAMPLING;
        VariableFamily[] families = clustering && statistics.getRecordCount() > 0
                ? ParameterLearningUtils.collectVariableGroups(network, initial, index, statistics, options) : new VariableFamily[0];
        int[] stateCounts = ParameterLearningUtils.stateCounts(families);
        CursorFactory<StateDistribution[][]> cursors = new CursorFactory<StateDistribution[][]>(network, command,
                ParameterLearningUtils.buildStartParameters(families, initial, statistics, clustering));
        Double[][][] centres = new Double[families.length][][];
        if (families.length > 0) {
            StateDistribution[][] candidates = ParameterLearningUtils.sampleFromStats(cursors, stateCounts, random);
            for (int f = 0; f < families.length; f++) {
                if (stateCounts[f] <= initialization.getMaximumSupport()) {
                    centres[f] = ParameterLearningUtils.initCentres(candidates[f], candidates[f].length, stateCounts[f]);
                }
            }
        }
        return computeStatistics((EvidenceCursor) cursors.createCursor(), network, initial, index, statistics, random, options,
                families, stateCounts, centres);
    }

    /**
     * One pass over the data, with one thread per context, each reading cases in turn.
     */
    private SufficientStatistics2 expectation(EvidenceReaderCommand command, ParameterLearningContext[] contexts, final ParameterLearningOptions options) {
        final EvidenceReader reader = command.executeReader();
        final ErrorState errorState = new ErrorState();
        ExecutorService executor = Executors.newFixedThreadPool(contexts.length);
        try {
            List<Future<Object>> futures = new ArrayList<Future<Object>>();
            for (final ParameterLearningContext context : contexts) {
                context.statistics.reset(context.queryOptions.getLogLikelihood());
                futures.add(executor.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        Evidence evidence = context.inference.getEvidence();
                        DefaultReadOptions readOptions = new DefaultReadOptions(true);
                        try {
                            while (true) {
                                synchronized (errorState.getLock()) {
                                    if (errorState.getError() != null || !ParameterLearningUtils.readEvidence(reader, evidence, readOptions)) {
                                        return null;
                                    }
                                }
                                if (options.getCancellation().getCancel()) {
                                    throw new CancellationException();
                                }
                                addCase(context, evidence);
                            }
                        } catch (Exception e) {
                            synchronized (errorState.getLock()) {
                                errorState.setError(e);
                            }
                            throw e;
                        }
                    }
                }));
            }
            for (Future<Object> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                }
            }
        } finally {
            executor.shutdown();
            reader.close();
        }
        for (int c = 1; c < contexts.length; c++) {
            contexts[0].statistics.add2(contexts[c].statistics);
        }
        return contexts[0].statistics;
    }

    /**
     * The E-step for one case: observed families add their counts directly, the others the
     * posterior that inference gives; the log-likelihood is worked out directly when every
     * variable is observed.
     */
    private void addCase(ParameterLearningContext context, Evidence evidence) throws InconsistentEvidenceException {
        SufficientStatistics2 statistics = context.statistics;
        double weight = evidence.getWeight();
        int last = evidence.getMaxTime() == null ? 0 : evidence.getMaxTime();
        ParameterLearningUtils.checkExpressLimit(last + 1, 2);
        List<LearningTask> pending = new ArrayList<LearningTask>();
        List<Integer> times = new ArrayList<Integer>();
        for (LearningTask task : context.tasks) {
            for (int t = 0; t <= last; t++) {
                if (orderAt(task.node, t, last) == task.order && !accumulate(statistics, task, evidence, t, weight)) {
                    pending.add(task);
                    times.add(t);
                }
            }
        }
        Double logLikelihood = statistics.logLikelihood == null ? null : logLikelihood(evidence, last);
        if (pending.size() > 0 || (statistics.logLikelihood != null && logLikelihood == null)) {
            context.inference.getQueryDistributions().clear();
            Distribution[] posteriors = new Distribution[pending.size()];
            for (int i = 0; i < posteriors.length; i++) {
                posteriors[i] = query(pending.get(i), evidence, times.get(i));
                context.inference.getQueryDistributions().add(posteriors[i]);
            }
            context.queryOutput.reset();
            context.inference.query(context.queryOptions, context.queryOutput);
            for (int i = 0; i < posteriors.length; i++) {
                addPosterior(statistics, pending.get(i), posteriors[i], evidence, times.get(i), weight);
            }
            logLikelihood = context.queryOutput.getLogLikelihood();
        }
        if (statistics.logLikelihood != null) {
            statistics.logLikelihood += weight * logLikelihood;
        }
        statistics.caseCount++;
        statistics.totalWeight += weight;
    }

    /**
     * The order of the node's distribution at slice t of a case whose last slice is last, or -1
     * where none applies: a node that is not temporal has one distribution, at the first slice, or
     * at the last for a terminal node.
     */
    private static int orderAt(Node node, int t, int last) {
        if (node.getTemporalType() == TemporalType.TEMPORAL) {
            return node.getDistributions().findForTimeWithOrder(t).getTemporalOrder();
        }
        return t == (node.getTemporalType() == TemporalType.TERMINAL ? last : 0) ? 0 : -1;
    }

    /**
     * The time of a context at slice t: contexts without a time have none.
     */
    private static Integer timeAt(VariableContext context, int t) {
        return context.getTime() == null ? null : t + context.getTime();
    }

    /**
     * The index of the observed states in the table, or -1 when a state is missing.
     */
    private static int row(Table table, Evidence evidence, int t) {
        int row = 0;
        for (int i = 0; i < table.getSortedVariables().size(); i++) {
            VariableContext c = table.getSortedVariables().get(i);
            Integer state = evidence.getState(c.getVariable(), timeAt(c, t));
            if (state == null) {
                return -1;
            }
            row += state * table.stateRepeat(i);
        }
        return row;
    }

    /**
     * The observed values of the contexts, or null when one is missing.
     */
    private static double[] values(List<VariableContext> contexts, Evidence evidence, int t) {
        double[] values = new double[contexts.size()];
        for (int i = 0; i < values.length; i++) {
            Double value = evidence.get(contexts.get(i).getVariable(), timeAt(contexts.get(i), t));
            if (value == null) {
                return null;
            }
            values[i] = value;
        }
        return values;
    }

    /**
     * Adds slice t of the case to the statistics of the task when all its variables are observed,
     * and tells whether they were.
     */
    private static boolean accumulate(SufficientStatistics2 statistics, LearningTask task, Evidence evidence, int t, double weight) {
        int row = row(task.shape.getTable(), evidence, t);
        double[] data = task.shape instanceof CLGaussian
                ? values(((CLGaussian) task.shape).getSortedContinuousHead(), evidence, t) : new double[0];
        if (row < 0 || data == null) {
            return false;
        }
        Table counts = statistics.tables[task.node.getIndex()][task.slot];
        counts.set(row, counts.get(row) + weight);
        if (data.length > 0) {
            statistics.gaussianStats[task.node.getIndex()][task.slot][row].addSample(data, weight);
        }
        return true;
    }

    /**
     * The log-likelihood of a case in which every variable is observed, from the nodes'
     * distributions; null when a value is missing.
     */
    private Double logLikelihood(Evidence evidence, int last) {
        double sum = 0;
        for (Node node : network.getNodes()) {
            for (int t = 0; t <= last; t++) {
                int order = orderAt(node, t, last);
                if (order < 0) {
                    continue;
                }
                Distribution distribution = node.getDistributions().get(order);
                int row = row(distribution.getTable(), evidence, t);
                if (row < 0) {
                    return null;
                }
                if (!(distribution instanceof CLGaussian)) {
                    sum += Math.log(distribution.getTable().get(row));
                    continue;
                }
                CLGaussian g = (CLGaussian) distribution;
                double[] y = values(g.getSortedContinuousHead(), evidence, t);
                double[] x = values(g.getSortedContinuousTail(), evidence, t);
                if (y == null || x == null) {
                    return null;
                }
                // log N(y; mean + weights x, covariance) through the Cholesky factor l
                double[][] l = new double[y.length][y.length];
                double[] z = new double[y.length];
                sum -= 0.5 * y.length * Math.log(2 * Math.PI);
                for (int i = 0; i < y.length; i++) {
                    double d = y[i] - g.getMean(row, i);
                    for (int k = 0; k < x.length; k++) {
                        d -= g.getWeight(row, i, k) * x[k];
                    }
                    for (int j = 0; j <= i; j++) {
                        double s = g.getCovariance(row, i, j);
                        for (int k = 0; k < j; k++) {
                            s -= l[i][k] * l[j][k];
                        }
                        l[i][j] = i == j ? Math.sqrt(s) : s / l[j][j];
                    }
                    for (int k = 0; k < i; k++) {
                        d -= l[i][k] * z[k];
                    }
                    z[i] = d / l[i][i];
                    sum -= Math.log(l[i][i]) + 0.5 * z[i] * z[i];
                }
            }
        }
        return sum;
    }

    /**
     * The query of the task's family at slice t: its discrete variables and, for a CLG family, its
     * continuous variables without evidence.
     */
    private static Distribution query(LearningTask task, Evidence evidence, int t) {
        List<VariableContext> contexts = new ArrayList<VariableContext>();
        for (VariableContext c : task.shape.getTable().getSortedVariables()) {
            contexts.add(new VariableContext(c.getVariable(), timeAt(c, t), HeadTail.HEAD));
        }
        boolean missing = false;
        if (task.shape instanceof CLGaussian) {
            for (VariableContext c : ((CLGaussian) task.shape).getSortedContinuousHead()) {
                if (evidence.get(c.getVariable(), timeAt(c, t)) == null) {
                    contexts.add(new VariableContext(c.getVariable(), timeAt(c, t), HeadTail.HEAD));
                    missing = true;
                }
            }
        }
        return missing ? new CLGaussian(contexts) : new Table(contexts);
    }

    /**
     * Adds the posterior of the task's family at slice t, weighted, to its statistics: the
     * probability of each row of states to its count and, for a CLG family, the observed values
     * with the posterior means and covariances of the missing ones to its Gaussian statistics.
     */
    private static void addPosterior(SufficientStatistics2 statistics, LearningTask task, Distribution posterior, Evidence evidence, int t, double weight) {
        Table probabilities = posterior.getTable();
        probabilities.normalize();
        Table counts = statistics.tables[task.node.getIndex()][task.slot];
        CLGaussian gaussian = posterior instanceof CLGaussian ? (CLGaussian) posterior : null;
        VariableContextCollection continuous = task.shape instanceof CLGaussian ? ((CLGaussian) task.shape).getSortedContinuousHead() : null;
        double[] data = continuous == null ? null : new double[continuous.size()];
        for (int i = 0; data != null && i < data.length; i++) {
            Double value = evidence.get(continuous.get(i).getVariable(), timeAt(continuous.get(i), t));
            data[i] = value == null ? 0 : value;
        }
        int[] map = null;
        if (gaussian != null) {
            map = new int[gaussian.getSortedContinuousHead().size()];
            for (int h = 0; h < map.length; h++) {
                VariableContext c = gaussian.getSortedContinuousHead().get(h);
                map[h] = continuous.indexOf(c.getVariable(), c.getTime() == null ? null : c.getTime() - t);
            }
        }
        for (int row = 0; row < counts.size(); row++) {
            double p = weight * probabilities.get(row);
            if (p == 0) {
                continue;
            }
            counts.set(row, counts.get(row) + p);
            GaussianStatistics stats = data == null ? null : statistics.gaussianStats[task.node.getIndex()][task.slot][row];
            if (gaussian != null) {
                for (int h = 0; h < map.length; h++) {
                    data[map[h]] = gaussian.getMean(row, h);
                }
                stats.addGaussian(data, gaussian, map, row, p);
            } else if (stats != null) {
                stats.addSample(data, p);
            }
        }
    }

    /**
     * The M-step for one distribution; rows that have no data keep the previous distribution's
     * values, or, without one, get the priors alone (a discrete row) or the Gaussian of the observed
     * data (a continuous row).
     */
    private static Distribution maximize(final LearningTask task, SufficientStatistics2 statistics, Distribution previous, Priors priors) {
        Distribution result = task.template.copy();
        int n = task.node.getIndex();
        if (result instanceof CLGaussian) {
            CLGaussian gaussian = (CLGaussian) result;
            final boolean globalCovariance = priors.getIncludeGlobalCovariance();
            CLGaussian joint = (CLGaussian) task.shape.copy();
            double additive = gaussian.getSortedContinuousTail().size() == 0 ? priors.getSimpleVariance() : 0.0;
            for (int row = 0; row < gaussian.getTable().size(); row++) {
                GaussianStatistics stats = statistics.gaussianStats[n][task.slot][row];
                if (stats.hasSupport()) {
                    ParameterLearningUtils.fitGaussian(stats, stats, joint, row, priors.getContinuous(), priors.getContinuous(), globalCovariance,
                            new Accumulator(), additive, false, new UnaryFunction<Integer, Double>() {
                                @Override
                                public Double apply(Integer i) {
                                    return task.global.getHeadStats(i).getVariance();
                                }
                            }, new BinaryFunction<Integer, Integer, Double>() {
                                @Override
                                public Double apply(Integer i, Integer j) {
                                    return globalCovariance ? task.global.getPairValue(i, j) : null;
                                }
                            });
                } else if (previous != null) {
                    CLGaussian old = (CLGaussian) previous;
                    for (int a = 0; a < gaussian.getSortedContinuousHead().size(); a++) {
                        gaussian.setMean(row, a, old.getMean(row, a));
                        for (int b = 0; b <= a; b++) {
                            gaussian.setCovariance(row, a, b, old.getCovariance(row, a, b));
                        }
                        for (int k = 0; k < gaussian.getSortedContinuousTail().size(); k++) {
                            gaussian.setWeight(row, a, k, old.getWeight(row, a, k));
                        }
                    }
                    continue;
                } else {
                    for (int i = 0; i < joint.getSortedContinuousHead().size(); i++) {
                        Double mean = task.global.getHeadMean(i);
                        joint.setMean(row, i, mean == null ? 0 : mean);
                        for (int j = 0; j <= i; j++) {
                            Double covariance = task.global.getPairValue(i, j);
                            joint.setCovariance(row, i, j, covariance == null ? 0 : covariance);
                        }
                    }
                }
                condition(joint, row, gaussian);
            }
            return gaussian;
        }
        Table table = (Table) result;
        Table counts = statistics.tables[n][task.slot];
        DiscretePriorMethod method = task.specification.getDiscretePriorMethod() != null
                ? task.specification.getDiscretePriorMethod() : priors.getDiscretePriorMethod();
        double total = 0;
        for (int i = 0; i < table.size(); i++) {
            total += task.global.getCount(i);
        }
        for (int i = 0; i < table.size(); i++) {
            double share = method == DiscretePriorMethod.FREQUENCIES && total > 0 ? task.global.getCount(i) / total : 1.0 / table.size();
            table.set(i, counts.get(i) + priors.getDiscrete() * share);
        }
        // each combination of the tail states is scaled to sum to 1
        int heads = 1;
        for (int v = 0; v < table.getSortedVariables().size(); v++) {
            heads *= table.getSortedVariables().get(v).isHead() ? table.stateCount(v) : 1;
        }
        int[] combination = new int[table.size()];
        double[] sums = new double[table.size()];
        for (int i = 0; i < table.size(); i++) {
            combination[i] = i;
            for (int v = 0; v < table.getSortedVariables().size(); v++) {
                if (table.getSortedVariables().get(v).isHead()) {
                    combination[i] -= i / table.stateRepeat(v) % table.stateCount(v) * table.stateRepeat(v);
                }
            }
            sums[combination[i]] += table.get(i);
        }
        for (int i = 0; i < table.size(); i++) {
            double sum = sums[combination[i]];
            table.set(i, sum > 0 ? table.get(i) / sum : previous != null ? previous.getTable().get(i) : 1.0 / heads);
        }
        return table;
    }

    /**
     * Sets a row of result, whose continuous heads and tails are all heads of joint, to the
     * Gaussian of its heads given its tails: weights = S(h,x) S(x,x)^-1, mean = m(h) - weights
     * m(x), covariance = S(h,h) - weights S(x,h).
     */
    private static void condition(CLGaussian joint, int row, CLGaussian result) {
        VariableContextCollection all = joint.getSortedContinuousHead();
        VariableContextCollection heads = result.getSortedContinuousHead();
        VariableContextCollection tails = result.getSortedContinuousTail();
        int[] x = new int[tails.size()];
        for (int k = 0; k < x.length; k++) {
            x[k] = all.indexOf(tails.get(k).getVariable(), tails.get(k).getTime());
        }
        double[][] weights = new double[heads.size()][];
        for (int a = 0; a < heads.size(); a++) {
            int h = all.indexOf(heads.get(a).getVariable(), heads.get(a).getTime());
            double[][] system = new double[x.length][x.length + 1];
            for (int k = 0; k < x.length; k++) {
                for (int m = 0; m < x.length; m++) {
                    system[k][m] = joint.getCovariance(row, x[k], x[m]);
                }
                system[k][x.length] = joint.getCovariance(row, x[k], h);
            }
            weights[a] = solve(system);
            double mean = joint.getMean(row, h);
            for (int k = 0; k < x.length; k++) {
                mean -= weights[a][k] * joint.getMean(row, x[k]);
                result.setWeight(row, a, k, weights[a][k]);
            }
            result.setMean(row, a, mean);
            for (int b = 0; b <= a; b++) {
                int hb = all.indexOf(heads.get(b).getVariable(), heads.get(b).getTime());
                double covariance = joint.getCovariance(row, h, hb);
                for (int k = 0; k < x.length; k++) {
                    covariance -= weights[a][k] * joint.getCovariance(row, x[k], hb);
                }
                result.setCovariance(row, a, b, covariance);
            }
        }
    }

    /**
     * Solves the linear system whose augmented matrix is given, by Gauss-Jordan elimination with
     * partial pivoting.
     */
    private static double[] solve(double[][] system) {
        int n = system.length;
        for (int c = 0; c < n; c++) {
            int pivot = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(system[r][c]) > Math.abs(system[pivot][c])) {
                    pivot = r;
                }
            }
            double[] swap = system[c];
            system[c] = system[pivot];
            system[pivot] = swap;
            for (int r = 0; r < n; r++) {
                if (r != c) {
                    double f = system[r][c] / system[c][c];
                    for (int k = c; k <= n; k++) {
                        system[r][k] -= f * system[c][k];
                    }
                }
            }
        }
        double[] solution = new double[n];
        for (int r = 0; r < n; r++) {
            solution[r] = system[r][n] / system[r][r];
        }
        return solution;
    }

    private void reportProgress(ParameterLearningProgress progress, int iteration, Double logLikelihood, Double delta) {
        ParameterLearningProgressInfo info = new ParameterLearningProgressInfo();
        info.setIterationCount(iteration);
        info.setLogLikelihood(logLikelihood);
        info.setDelta(delta);
        if (progress.getDistributionMonitoring() == DistributionMonitoring.ALL) {
            Distribution[][] monitored = new Distribution[network.getNodes().size()][];
            for (Node node : network.getNodes()) {
                List<Distribution> copies = new ArrayList<Distribution>();
                for (NodeDistributionKey key : node.getDistributions().getKeys()) {
                    Distribution distribution = node.getDistributions().get(key);
                    copies.add(distribution == null ? null : distribution.copy());
                }
                monitored[node.getIndex()] = copies.toArray(new Distribution[copies.size()]);
            }
            info.setMonitoredDistributions(monitored);
        }
        progress.update(info);
    }
}
