package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * The statistics of structural learning: joint distributions counted from data, the conditional
 * independence test on them, and the helpers that the learners share. An instance records the
 * best move of a search step.
 */
final class IndependenceComputer
{
    private final StructureChange move;
    private final double score;
    private final List<NodeContexts> contexts;
    private final List<DoublePair> scores;

    /**
     * A move with the network score it gives, and the families it changes with their new scores.
     */
    IndependenceComputer(StructureChange move, double score, List<NodeContexts> contexts, List<DoublePair> scores)
    {
        this.move = move;
        this.score = score;
        this.contexts = contexts;
        this.scores = scores;
    }

    StructureChange getMove()
    {
        return move;
    }

    double getScore()
    {
        return score;
    }

    List<NodeContexts> getContexts()
    {
        return contexts;
    }

    List<DoublePair> getScores()
    {
        return scores;
    }

    /**
     * Reads the data once and, for each list of contexts, counts the joint distribution of its
     * variables: a Table of case weights, or a CLGaussian whose table holds the case weights and
     * whose rows hold the mean and covariance of the continuous variables (NaN for a row with no
     * cases). A case missing a value of a list is left out of that list. A list with times is read
     * at every time step at which all its lags fall within the case's sequence.
     * With test set, the first two contexts of each list are tested for independence given the
     * rest (likelihood ratio, chi-square), and the p-value is stored; otherwise the p-value field
     * holds the total case weight. The prior's alpha is then spread over the table's entries, and
     * without counts the table is scaled to sum to 1. Each result goes to the callback with the
     * index of its list.
     */
    static void compute(Network network, List<List<VariableContext>> contextLists, EvidenceReaderCommand command, Cancellation cancellation, boolean test, boolean counts, BetaPrior prior, ResultCallback<Integer, TestResult> callback)
    {
        int count = contextLists.size();
        Distribution[] joints = new Distribution[count];
        int[][] positions = new int[count][];
        double[][][] sums = new double[count][][];
        double[][][][] products = new double[count][][][];
        for (int i = 0; i < count; i++)
        {
            List<VariableContext> contexts = contextLists.get(i);
            boolean continuous = false;
            for (VariableContext context : contexts)
            {
                continuous |= context.getVariable().getValueType() == VariableValueType.CONTINUOUS;
            }
            joints[i] = continuous ? new CLGaussian(contexts) : new Table(contexts);
            // a discrete context maps to its stride in the table, a continuous one to -1 - its head position
            positions[i] = new int[contexts.size()];
            Table table = joints[i].getTable();
            int heads = continuous ? ((CLGaussian) joints[i]).getSortedContinuousHead().size() : 0;
            for (int k = 0; k < contexts.size(); k++)
            {
                VariableContext c = contexts.get(k);
                positions[i][k] = c.getVariable().getValueType() == VariableValueType.CONTINUOUS
                        ? -1 - ((CLGaussian) joints[i]).getSortedContinuousHead().indexOf(c.getVariable(), c.getTime())
                        : table.stateRepeat(table.getSortedVariables().indexOf(c.getVariable(), c.getTime()));
            }
            sums[i] = new double[table.size()][heads];
            products[i] = new double[table.size()][heads][heads];
        }

        Evidence evidence = new DefaultEvidence(network);
        EvidenceReader reader = command.executeReader();
        try
        {
            while (reader.read(evidence, new DefaultReadOptions()))
            {
                if (cancellation != null && cancellation.getCancel())
                {
                    throw new CancellationException();
                }
                for (int i = 0; i < count; i++)
                {
                    accumulate(evidence, contextLists.get(i), positions[i], joints[i].getTable(), sums[i], products[i]);
                }
            }
        }
        finally
        {
            reader.close();
        }

        for (int i = 0; i < count; i++)
        {
            Table table = joints[i].getTable();
            if (joints[i] instanceof CLGaussian)
            {
                CLGaussian gaussian = (CLGaussian) joints[i];
                for (int row = 0; row < table.size(); row++)
                {
                    double weight = table.get(row);
                    double[] s = sums[i][row];
                    for (int a = 0; a < s.length; a++)
                    {
                        gaussian.setMean(row, a, s[a] / weight);
                        for (int b = 0; b <= a; b++)
                        {
                            gaussian.setCovariance(row, a, b, products[i][row][a][b] / weight - s[a] * s[b] / (weight * weight));
                        }
                    }
                }
            }
            ConditionalTestData data = new ConditionalTestData();
            data.distribution = joints[i];
            boolean valid = true;
            double statistic = 0;
            if (test)
            {
                List<VariableContext> contexts = contextLists.get(i);
                double[] freeParameters = new double[1];
                statistic = 2 * halfLikelihoodRatio(joints[i], contexts.get(0), contexts.get(1), freeParameters);
                valid = !Double.isNaN(statistic);
                // a valid test never reports 0, which marks a failed one
                data.pValue = valid ? Math.max(Double.MIN_VALUE, SpecialFunctions.regularizedGammaQ(freeParameters[0] / 2, Math.max(0, statistic) / 2)) : 0.0;
            }
            else
            {
                data.pValue = table.sum();
            }
            if (prior != null && prior.getAlpha() > 0)
            {
                table.addAll(prior.getAlpha() / table.size());
            }
            if (!counts)
            {
                table.normalize();
            }
            callback.onResult(i, new TestResult(data, valid, statistic));
        }
    }

    /**
     * Adds one case to the counts of one list of contexts, at each time step the list can be read.
     */
    private static void accumulate(Evidence evidence, List<VariableContext> contexts, int[] positions, Table table, double[][] sums, double[][][] products)
    {
        int first = 0;
        int last = 0;
        boolean timed = false;
        for (VariableContext c : contexts)
        {
            if (c.getTime() != null)
            {
                timed = true;
                first = Math.max(first, -c.getTime());
            }
        }
        if (timed)
        {
            Integer maxTime = evidence.getMaxTime();
            if (maxTime == null)
            {
                return;
            }
            last = maxTime;
        }
        double[] values = new double[sums.length == 0 ? 0 : sums[0].length];
        cases:
        for (int t = first; t <= last; t++)
        {
            int row = 0;
            for (int k = 0; k < contexts.size(); k++)
            {
                VariableContext c = contexts.get(k);
                Integer time = c.getTime() == null ? null : t + c.getTime();
                if (positions[k] < 0)
                {
                    Double value = evidence.get(c.getVariable(), time);
                    if (value == null)
                    {
                        continue cases;
                    }
                    values[-1 - positions[k]] = value;
                }
                else
                {
                    Integer state = evidence.getState(c.getVariable(), time);
                    if (state == null)
                    {
                        continue cases;
                    }
                    row += state * positions[k];
                }
            }
            double weight = evidence.getWeight();
            table.set(row, table.get(row) + weight);
            for (int a = 0; a < values.length; a++)
            {
                sums[row][a] += weight * values[a];
                for (int b = 0; b <= a; b++)
                {
                    products[row][a][b] += weight * values[a] * values[b];
                }
            }
        }
    }

    /**
     * Half the likelihood ratio statistic of x and y being independent given the other variables
     * of a joint counted by compute, which is the case weight times their conditional mutual
     * information in nats. The first entry of freeParameters gains the test's degrees of freedom.
     * NaN when a covariance is singular.
     */
    private static double halfLikelihoodRatio(Distribution joint, VariableContext x, VariableContext y, double[] freeParameters)
    {
        return logLikelihood(joint, Collections.<VariableContext>emptyList(), freeParameters, 1)
                - logLikelihood(joint, Collections.singletonList(x), freeParameters, -1)
                - logLikelihood(joint, Collections.singletonList(y), freeParameters, -1)
                + logLikelihood(joint, Arrays.asList(x, y), freeParameters, 1);
    }

    /**
     * The maximum log-likelihood, less its constant term, of the joint's variables without the
     * excluded ones: a multinomial over the discrete states and, for each of them, a Gaussian over
     * the continuous variables, pooled from the joint's rows. Adds sign times its number of free
     * parameters to the first entry of freeParameters.
     */
    private static double logLikelihood(Distribution joint, List<VariableContext> excluded, double[] freeParameters, int sign)
    {
        Table table = joint.getTable();
        VariableContextCollection discrete = table.getSortedVariables();
        CLGaussian gaussian = joint instanceof CLGaussian ? (CLGaussian) joint : null;
        List<Integer> kept = new ArrayList<Integer>();
        if (gaussian != null)
        {
            VariableContextCollection heads = gaussian.getSortedContinuousHead();
            for (int h = 0; h < heads.size(); h++)
            {
                if (!contains(excluded, heads.get(h)))
                {
                    kept.add(h);
                }
            }
        }
        int d = kept.size();
        int configurations = table.size();
        int[] keys = new int[table.size()];
        for (int row = 0; row < keys.length; row++)
        {
            keys[row] = row;
        }
        for (int p = 0; p < discrete.size(); p++)
        {
            if (contains(excluded, discrete.get(p)))
            {
                int repeat = table.stateRepeat(p);
                int states = table.stateCount(p);
                configurations /= states;
                for (int row = 0; row < keys.length; row++)
                {
                    keys[row] -= (row / repeat % states) * repeat;
                }
            }
        }
        double[] n = new double[keys.length];
        double[][] s = new double[keys.length][d];
        double[][][] q = new double[keys.length][d][d];
        double total = 0;
        for (int row = 0; row < keys.length; row++)
        {
            double w = table.get(row);
            if (w <= 0)
            {
                continue;
            }
            int k = keys[row];
            total += w;
            n[k] += w;
            for (int a = 0; a < d; a++)
            {
                double ma = gaussian.getMean(row, kept.get(a));
                s[k][a] += w * ma;
                for (int b = 0; b < d; b++)
                {
                    q[k][a][b] += w * (gaussian.getCovariance(row, kept.get(a), kept.get(b)) + ma * gaussian.getMean(row, kept.get(b)));
                }
            }
        }
        double result = 0;
        for (int k = 0; k < keys.length; k++)
        {
            if (n[k] <= 0)
            {
                continue;
            }
            result += n[k] * Math.log(n[k] / total);
            if (d > 0)
            {
                double[][] covariance = new double[d][d];
                for (int a = 0; a < d; a++)
                {
                    for (int b = 0; b < d; b++)
                    {
                        covariance[a][b] = q[k][a][b] / n[k] - s[k][a] * s[k][b] / (n[k] * n[k]);
                    }
                }
                result -= n[k] / 2 * logDeterminant(covariance);
            }
        }
        freeParameters[0] += sign * (configurations - 1 + configurations * (d + d * (d + 1) / 2.0));
        return result;
    }

    private static boolean contains(List<VariableContext> contexts, VariableContext context)
    {
        for (VariableContext c : contexts)
        {
            if (c.getVariable() == context.getVariable() && (c.getTime() == null ? context.getTime() == null : c.getTime().equals(context.getTime())))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The log determinant of a symmetric matrix through its Cholesky factor; NaN when the matrix
     * is not positive definite.
     */
    private static double logDeterminant(double[][] a)
    {
        int n = a.length;
        double[][] l = new double[n][n];
        double result = 0;
        for (int j = 0; j < n; j++)
        {
            for (int i = j; i < n; i++)
            {
                double sum = a[i][j];
                for (int k = 0; k < j; k++)
                {
                    sum -= l[i][k] * l[j][k];
                }
                if (i == j)
                {
                    if (!(sum > 0))
                    {
                        return Double.NaN;
                    }
                    l[j][j] = Math.sqrt(sum);
                    result += Math.log(sum);
                }
                else
                {
                    l[i][j] = sum / l[j][j];
                }
            }
        }
        return result;
    }

    /**
     * Turns one test result into a candidate: the lower bound is the p-value and, when the options
     * ask for it, the upper bound is the conditional mutual information of the family's x and y in
     * bits. A result marked invalid gives no bounds.
     */
    static BoundedEdgeCandidate compute(Family family, Distribution distribution, CLGaussian unconditioned, int[] order, Double pValue, IndependenceOptions options, Boolean valid)
    {
        if (Boolean.FALSE.equals(valid))
        {
            return new BoundedEdgeCandidate(family, null, null);
        }
        Double mutualInformation = null;
        if (options.getMutualInformation())
        {
            double half = halfLikelihoodRatio(distribution,
                    new VariableContext(family.getX().getVariable(), family.getX().getTime()),
                    new VariableContext(family.getY().getVariable(), family.getY().getTime()), new double[1]);
            mutualInformation = InformationUnits.natsToBits(half / distribution.getTable().sum());
        }
        return new BoundedEdgeCandidate(family, pValue, mutualInformation);
    }

    /**
     * Calls the callback with every subset of k of the indexes 0..n-1, each in ascending order,
     * the subsets in lexicographic order. The array is reused between calls.
     */
    static void forEachCombination(int n, int k, Callback<int[]> callback)
    {
        if (k > n)
        {
            return;
        }
        int[] combination = new int[k];
        for (int i = 0; i < k; i++)
        {
            combination[i] = i;
        }
        while (true)
        {
            callback.accept(combination);
            int i = k - 1;
            while (i >= 0 && combination[i] == n - k + i)
            {
                i--;
            }
            if (i < 0)
            {
                return;
            }
            combination[i]++;
            for (int j = i + 1; j < k; j++)
            {
                combination[j] = combination[j - 1] + 1;
            }
        }
    }

    /**
     * Checks the link constraints against the nodes being learned: each names two of them, and
     * the same node twice only with a temporal order above 0, which only an algorithm that allows
     * temporal constraints accepts.
     */
    static void validate(Network network, Set<Node> nodes, LinkConstraintCollection constraints, boolean allowTemporal)
    {
        for (LinkConstraint constraint : constraints)
        {
            if (constraint == null)
            {
                throw new IllegalArgumentException("Link constraints cannot be null.");
            }
            for (Node node : new Node[] {constraint.getA(), constraint.getB()})
            {
                if (node.getNetwork() != network || !nodes.contains(node))
                {
                    throw new IllegalArgumentException(String.format("Link constraint node [%s] is not among the nodes being learned.", node.getName()));
                }
            }
            Integer order = constraint.getTemporalOrder();
            if (order != null && !allowTemporal)
            {
                throw new UnsupportedOperationException("Temporal link constraints are not supported by this algorithm.");
            }
            if (constraint.getA() == constraint.getB() && (order == null || order <= 0))
            {
                throw new IllegalArgumentException(String.format("Link constraint on node [%s] links the node to itself.", constraint.getA().getName()));
            }
        }
    }

    /**
     * Chow-Liu: the tree over the nodes that joins the most dependent pairs (mutual information
     * between their variables, the largest over a pair's variables), oriented away from the root
     * (the first node of each part when the root is null or the tree is split), except that a link
     * with an A_TO_B or A_TO_B_IF_EXISTS constraint, or else an A_TO_B_IF_CHOICE one, goes from A to
     * B, any orientation of a tree being acyclic. Pairs that a constraint forbids are never joined;
     * pairs that one requires are joined first, and one that would close a cycle throws when its
     * failure mode says so. Pairs below a non-null threshold are not joined. Each link goes to the
     * callback, breadth first from the root.
     */
    static void buildTree(EvidenceReaderCommand command, final List<Node> nodes, Node root, Double threshold, LinkConstraintCollection constraints, final Cancellation cancellation, long maximumBatchSize, StructuralLearningProgress progress, Callback<Link> callback)
    {
        int n = nodes.size();
        if (n == 0)
        {
            throw new IllegalArgumentException("Zero nodes were detected");
        }
        final double[][] weights = new double[n][n];
        final List<List<VariableContext>> contextLists = new ArrayList<List<VariableContext>>();
        final List<int[]> pairs = new ArrayList<int[]>();
        for (int a = 0; a < n; a++)
        {
            for (int b = a + 1; b < n; b++)
            {
                weights[a][b] = Double.NaN;
                if (find(constraints, nodes.get(a), nodes.get(b), LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A) != null)
                {
                    continue;
                }
                for (Variable va : nodes.get(a).getVariables())
                {
                    for (Variable vb : nodes.get(b).getVariables())
                    {
                        contextLists.add(Arrays.asList(new VariableContext(va), new VariableContext(vb)));
                        pairs.add(new int[] {a, b});
                    }
                }
            }
        }
        BetaPrior prior = new BetaPrior();
        prior.reset();
        for (int start = 0; start < contextLists.size(); start += maximumBatchSize)
        {
            if (progress != null)
            {
                progress.update(new ChowLiuStructuralLearningProgressInfo(String.format("Testing pairs %d of %d", start, contextLists.size())));
            }
            final int offset = start;
            compute(nodes.get(0).getNetwork(), contextLists.subList(start, (int) Math.min(contextLists.size(), start + maximumBatchSize)), command, cancellation, true, true, prior,
                    new ResultCallback<Integer, TestResult>()
                    {
                        @Override
                        public void onResult(Integer key, TestResult value)
                        {
                            int[] pair = pairs.get(offset + key);
                            double information = value.getStatistic() / (2 * value.getData().distribution.getTable().sum());
                            if (value.isValid() && !(weights[pair[0]][pair[1]] >= information))
                            {
                                weights[pair[0]][pair[1]] = information;
                            }
                        }
                    });
        }

        // Kruskal: required pairs first, then the others by falling weight; a pair joins the
        // tree unless its nodes are already connected
        int[] component = new int[n];
        for (int i = 0; i < n; i++)
        {
            component[i] = i;
        }
        boolean[][] tree = new boolean[n][n];
        List<WeightedEdge> candidates = new ArrayList<WeightedEdge>();
        for (int a = 0; a < n; a++)
        {
            for (int b = a + 1; b < n; b++)
            {
                LinkConstraint constraint = find(constraints, nodes.get(a), nodes.get(b), LinkConstraintMethod.A_TO_B, LinkConstraintMethod.A_TO_B_OR_B_TO_A);
                if (constraint != null)
                {
                    if (!join(component, tree, a, b) && constraint.getFailureMode() == LinkConstraintFailureMode.THROW_EXCEPTION)
                    {
                        throw new IllegalStateException(String.format("The required link between [%s] and [%s] would close a cycle.", nodes.get(a).getName(), nodes.get(b).getName()));
                    }
                }
                else if (!Double.isNaN(weights[a][b]) && (threshold == null || weights[a][b] >= threshold))
                {
                    candidates.add(new WeightedEdge(a, b, weights[a][b]));
                }
            }
        }
        Collections.sort(candidates, new WeightedEdgeComparator(1));
        for (WeightedEdge edge : candidates)
        {
            join(component, tree, edge.getU(), edge.getV());
        }

        // orient away from the root, breadth first, unless a constraint directs the link
        int first = root == null ? 0 : nodes.indexOf(root);
        if (first < 0)
        {
            throw new IllegalArgumentException("The root is not among the nodes.");
        }
        boolean[] visited = new boolean[n];
        int[] queue = new int[n];
        int tail = 0;
        for (int start = -1; start < n; start++)
        {
            int next = start < 0 ? first : start;
            if (visited[next])
            {
                continue;
            }
            visited[next] = true;
            queue[tail++] = next;
            for (int head = tail - 1; head < tail; head++)
            {
                int parent = queue[head];
                for (int child = 0; child < n; child++)
                {
                    if (tree[parent][child] && !visited[child])
                    {
                        visited[child] = true;
                        queue[tail++] = child;
                        LinkConstraint constraint = find(constraints, nodes.get(parent), nodes.get(child), LinkConstraintMethod.A_TO_B, LinkConstraintMethod.A_TO_B_IF_EXISTS);
                        constraint = constraint != null ? constraint : find(constraints, nodes.get(parent), nodes.get(child), LinkConstraintMethod.A_TO_B_IF_CHOICE);
                        boolean turn = constraint != null && constraint.getA() == nodes.get(child);
                        callback.accept(new Link(nodes.get(turn ? child : parent), nodes.get(turn ? parent : child)));
                    }
                }
            }
        }
    }

    /**
     * Adds the edge u-v to the tree unless u and v are already connected, which returns false.
     */
    private static boolean join(int[] component, boolean[][] tree, int u, int v)
    {
        int cu = component[u];
        int cv = component[v];
        if (cu == cv)
        {
            return false;
        }
        for (int i = 0; i < component.length; i++)
        {
            if (component[i] == cv)
            {
                component[i] = cu;
            }
        }
        tree[u][v] = true;
        tree[v][u] = true;
        return true;
    }

    /**
     * The first constraint between a and b, in either order, with one of the given methods.
     */
    private static LinkConstraint find(LinkConstraintCollection constraints, Node a, Node b, LinkConstraintMethod... methods)
    {
        for (LinkConstraint constraint : constraints)
        {
            if ((constraint.getA() == a && constraint.getB() == b || constraint.getA() == b && constraint.getB() == a)
                    && Arrays.asList(methods).contains(constraint.getMethod()))
            {
                return constraint;
            }
        }
        return null;
    }

    /**
     * Reads the data of the variables once and tells whether any case lacks a value of one of
     * them, so that missing values must be filled in by inference. With stopAtFirst set, reading
     * stops at the first such case.
     */
    static boolean requiresInference(Network network, List<Variable> variables, EvidenceReaderCommandFactory factory, boolean stopAtFirst)
    {
        boolean missing = false;
        Evidence evidence = new DefaultEvidence(network);
        EvidenceReader reader = factory.create(network).executeReader();
        try
        {
            while (reader.read(evidence, new DefaultReadOptions()) && !(missing && stopAtFirst))
            {
                for (Variable variable : variables)
                {
                    missing |= variable.getValueType() == VariableValueType.CONTINUOUS ? evidence.get(variable) == null : evidence.getState(variable) == null;
                }
            }
        }
        finally
        {
            reader.close();
        }
        return missing;
    }

    /**
     * Enters a case's values of the distribution's variables (at the given time when a context
     * has none) and returns what remains: with every value present, a table of one entry holding
     * the probability (density) of the case. The output receives 0 for the log prior and for the
     * log-likelihood beyond that entry. With requireValues set, a missing value throws.
     */
    static Distribution instantiate(Node node, Distribution distribution, Evidence evidence, Integer time, boolean requireValues, ValuePair<Double, Double> output)
    {
        VariableContextCollection contexts = distribution.getSortedVariables();
        Double[] values = new Double[contexts.size()];
        for (int i = 0; i < values.length; i++)
        {
            Variable variable = contexts.get(i).getVariable();
            Integer at = contexts.get(i).getTime() != null ? contexts.get(i).getTime() : time;
            Integer state = variable.getValueType() == VariableValueType.DISCRETE ? evidence.getState(variable, at) : null;
            values[i] = state != null ? Double.valueOf(state) : variable.getValueType() == VariableValueType.DISCRETE ? null : evidence.get(variable, at);
            if (values[i] == null && requireValues)
            {
                throw new IllegalStateException(String.format("Node [%s] has a missing value.", node.getName()));
            }
        }
        output.first = 0.0;
        output.second = 0.0;
        return distribution.instantiate(values);
    }

    /**
     * The next variance multiplier of a fit that failed: 1, then ten times the last.
     */
    static double nextVarianceMultiplier(double multiplier)
    {
        return multiplier == 0 ? 1 : multiplier * 10;
    }

    /**
     * Shrinks a variance fitted from the given case weight towards the pooled variance, with a
     * prior weight of alpha (at least 1) times the multiplier.
     */
    static double adjustVariance(double variance, double weight, double alpha, double multiplier, double pooledVariance)
    {
        double priorWeight = Math.max(alpha, 1) * multiplier;
        return (weight * variance + priorWeight * pooledVariance) / (weight + priorWeight);
    }

    /**
     * True when x is too small to matter in a continued fraction.
     */
    static boolean isNegligible(double x)
    {
        return Math.abs(x) < 1e-30;
    }
}
