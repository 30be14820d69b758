package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;
import com.selreto.data.sampling.Pair;
import com.selreto.data.sampling.SamplingUtil;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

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
        Cancellation cancellation = options.getCancellation();
        if (cancellation != null && cancellation.getCancel()) {
            throw new CancellationException();
        }
    }

    /** The latest time with evidence on the given variables, or null when none has a time. */
    static Integer computeMaxTime(Evidence evidence, Variable[] variables, int count, Integer terminalTime) {
        Integer max = null;
        for (int i = 0; i < count; i++) {
            Variable v = variables[i];
            max = maxTime(max, v.getNode().getTemporalType() == TemporalType.TERMINAL ? terminalTime : evidence.getMaxTime(v));
        }
        return max;
    }

    /** The larger of two times, where null is below any time. */
    static Integer maxTime(Integer a, Integer b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return Math.max(a, b);
    }

    /** The latest context time of a distribution; a context of a terminal node counts at the terminal time. */
    static Integer maxTimeOfDistribution(Distribution distribution, Integer terminalTime) {
        Integer max = null;
        for (VariableContext c : distribution.getSortedVariables()) {
            max = maxTime(max, c.getVariable().getNode().getTemporalType() == TemporalType.TERMINAL ? terminalTime : c.getTime());
        }
        return max;
    }

    /**
     * Copies source into work and adds the hard evidence it implies: a node of a static network
     * whose parents all have hard evidence and whose table leaves one possible state. inconsistent
     * is set true when such a node has hard evidence on a state its table makes impossible.
     */
    static Evidence propagateEvidence(Network network, Evidence source, Evidence work, ValueHolder<Boolean> inconsistent, Variable[] variables, int count) {
        work.copy(source);
        inconsistent.value = false;
        boolean changed = count > 0;
        while (changed) {
            changed = false;
            for (Node node : network.getNodes()) {
                Variable v = node.getVariables().get(0);
                if (node.getTemporalType() != TemporalType.CONTEMPORAL || node.getVariables().size() != 1 || v.getValueType() != VariableValueType.DISCRETE
                        || node.getDistributionOptions().getNoisyType() != NoisyType.NONE || !(node.getDistribution() instanceof Table)) {
                    continue;
                }
                Table cpt = node.getDistribution().getTable();
                Double[] states = new Double[cpt.getSortedVariables().size()];
                boolean known = true;
                for (int i = 0; i < states.length && known; i++) {
                    VariableContext c = cpt.getSortedVariables().get(i);
                    if (c.getVariable() != v) {
                        known = work.getEvidenceType(c.getVariable(), c.getTime()) == EvidenceType.HARD;
                        states[i] = known ? work.get(c.getVariable(), c.getTime()) : null;
                    }
                }
                if (!known) {
                    continue;
                }
                Table column = cpt.instantiate(states);
                EvidenceType type = work.getEvidenceType(v, null);
                if (type == EvidenceType.HARD) {
                    if (column.get(work.get(v, null).intValue()) == 0) {
                        inconsistent.value = true;
                    }
                } else if (type == EvidenceType.NONE) {
                    int possible = -1;
                    for (int s = 0; s < column.size(); s++) {
                        if (column.get(s) != 0) {
                            possible = possible == -1 ? s : -2;
                        }
                    }
                    if (possible >= 0) {
                        work.setState(v, possible, null);
                        changed = true;
                    }
                }
            }
        }
        return work;
    }

    /** Throws when a variable of the query is not in the network, or, without allowTails, is a tail. */
    static void validateQuery(Distribution distribution, Evidence evidence, QueryOptions options, boolean allowTails) {
        if (distribution == null) {
            throw new NullPointerException("distribution");
        }
        for (VariableContext c : distribution.getSortedVariables()) {
            Node node = c.getVariable().getNode();
            if (node == null || node.getNetwork() != evidence.getNetwork()) {
                throw new IllegalArgumentException(String.format("Variable [%s] does not belong to the network.", c.getVariable().getName()));
            }
            if (!allowTails && c.isTail()) {
                throw new IllegalArgumentException(String.format("Variable [%s] is a tail of the query.", c.getVariable().getName()));
            }
        }
    }

    /** True when the options retract query evidence and a variable of the query has evidence. */
    static boolean needsRetraction(Distribution distribution, QueryOptions options, Evidence evidence) {
        if (options.getQueryEvidenceMode() != QueryEvidenceMode.RETRACT_QUERY_EVIDENCE) {
            return false;
        }
        for (VariableContext c : distribution.getSortedVariables()) {
            if (evidence.getEvidenceType(c.getVariable(), c.getTime()) != EvidenceType.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers one query on the nested engine with the evidence less that on the query's own
     * variables, writing the result and its log-likelihood into the query; sets retracted.
     */
    static void queryWithRetraction(QueryDistribution query, QueryOptions options, Inference nested, QueryOptions nestedOptions, QueryOutput nestedOutput, Evidence evidence, Evidence nestedEvidence, Flag retracted) throws InconsistentEvidenceException {
        nestedEvidence.copy(evidence);
        for (VariableContext c : query.getDistribution().getSortedVariables()) {
            nestedEvidence.clear(c.getVariable(), c.getTime());
        }
        nested.setEvidence(nestedEvidence);
        nested.getQueryDistributions().clear();
        QueryDistribution inner = nested.getQueryDistributions().add(query.getDistribution());
        inner.setQueryLogLikelihood(query.getQueryLogLikelihood());
        copyOptions(options, nestedOptions, false);
        nestedOptions.setQueryEvidenceMode(QueryEvidenceMode.RETAIN_QUERY_EVIDENCE);
        try {
            nested.query(nestedOptions, nestedOutput);
        } finally {
            nested.getQueryDistributions().clear();
        }
        query.setLogLikelihood(inner.getLogLikelihood());
        retracted.flag = true;
    }

    /** Sets a distribution with no variables to 1 and returns true; false otherwise. */
    static boolean setScalarDistribution(Distribution distribution) {
        if (distribution.getSortedVariables().size() != 0) {
            return false;
        }
        distribution.getTable().setAll(1);
        return true;
    }

    /**
     * With no evidence and SUM propagation, answers a query over a node with no parents in a
     * static network from its table alone.
     */
    static boolean trySingleNodeQuery(Distribution distribution, Evidence evidence, Network network, PropagationMethod method) {
        if (evidence.size() != 0 || method != PropagationMethod.SUM || !(distribution instanceof Table)) {
            return false;
        }
        Node node = null;
        for (VariableContext c : distribution.getSortedVariables()) {
            if (c.getTime() != null || (node != null && node != c.getVariable().getNode())) {
                return false;
            }
            node = c.getVariable().getNode();
        }
        if (node.getLinksIn().size() != 0 || node.getDistributionOptions().getNoisyType() != NoisyType.NONE || !(node.getDistribution() instanceof Table)) {
            return false;
        }
        distribution.marginalize(node.getDistribution(), method);
        distribution.getTable().normalize();
        return true;
    }

    /**
     * True when some variables of the query have hard evidence; then result.second is true when
     * all do, and otherwise result.first is a distribution over the rest, the contexts of which
     * are listed in free.
     */
    static boolean splitEvidenceVariables(Distribution distribution, Evidence evidence, VariableContextList free, VariableContextList observed, VariableContextList scratch, PairHolder<Distribution, Boolean> result) {
        free.clear();
        observed.clear();
        boolean continuous = false;
        for (VariableContext c : distribution.getSortedVariables()) {
            if (evidence.getEvidenceType(c.getVariable(), c.getTime()) == EvidenceType.HARD) {
                observed.add(c);
            } else {
                free.add(c);
                continuous |= c.getVariable().getValueType() == VariableValueType.CONTINUOUS;
            }
        }
        result.first = null;
        result.second = observed.count > 0 && free.count == 0;
        if (observed.count == 0) {
            return false;
        }
        if (free.count > 0) {
            result.first = continuous ? new CLGaussian(Arrays.asList(free.contexts).subList(0, free.count)) : new Table(free.contexts, free.count);
        }
        return true;
    }

    /** Fills a query all of whose variables have hard evidence. */
    static void setEvidenceDistribution(Distribution distribution, Evidence evidence) {
        Table one = new Table(new ArrayList<VariableContext>());
        one.setAll(1);
        copyEvidenceIntoDistribution(distribution, one, evidence);
    }

    /** The entry of a table at the hard evidence on its variables, the others at state 0. */
    private static int firstEvidenceRow(Table table, Evidence evidence) {
        int row = 0;
        for (int i = 0; i < table.getSortedVariables().size(); i++) {
            VariableContext c = table.getSortedVariables().get(i);
            if (evidence.getEvidenceType(c.getVariable(), c.getTime()) == EvidenceType.HARD) {
                row += table.stateRepeat(i) * evidence.get(c.getVariable(), c.getTime()).intValue();
            }
        }
        return row;
    }

    /**
     * Fills the original query from the result over its free variables: zero wherever an observed
     * variable is off its evidence, and an observed continuous head takes its value with no variance.
     */
    static void copyEvidenceIntoDistribution(Distribution original, Distribution reduced, Evidence evidence) {
        Table o = original.getTable();
        Table r = reduced.getTable();
        o.setAll(0);
        int offset = firstEvidenceRow(o, evidence);
        int[] position = new int[r.getSortedVariables().size()];
        for (int p = 0; p < position.length; p++) {
            VariableContext c = r.getSortedVariables().get(p);
            position[p] = o.getSortedVariables().indexOf(c.getVariable(), c.getTime());
        }
        int[] rows = new int[r.size()];
        for (int j = 0; j < rows.length; j++) {
            rows[j] = offset;
            for (int p = 0; p < position.length; p++) {
                rows[j] += o.stateRepeat(position[p]) * ((j / r.stateRepeat(p)) % r.stateCount(p));
            }
            o.set(rows[j], r.get(j));
        }
        if (original instanceof CLGaussian) {
            CLGaussian g = (CLGaussian) original;
            CLGaussian from = reduced instanceof CLGaussian ? (CLGaussian) reduced : null;
            VariableContextCollection heads = g.getSortedContinuousHead();
            for (int h = 0; h < heads.size(); h++) {
                VariableContext c = heads.get(h);
                int k = from == null ? -1 : from.getSortedContinuousHead().indexOf(c.getVariable(), c.getTime());
                for (int j = 0; j < rows.length; j++) {
                    if (k < 0) {
                        g.setMean(rows[j], h, evidence.get(c.getVariable(), c.getTime()));
                        continue;
                    }
                    g.setMean(rows[j], h, from.getMean(j, k));
                    for (int h2 = 0; h2 < heads.size(); h2++) {
                        int k2 = from.getSortedContinuousHead().indexOf(heads.get(h2).getVariable(), heads.get(h2).getTime());
                        if (k2 >= 0) {
                            g.setCovariance(rows[j], h, h2, from.getCovariance(j, k, k2));
                        }
                    }
                }
            }
        }
    }

    /** Calls action once for each distinct node and time of the contexts, in their order. */
    static void forEachChangedNodeTime(List<VariableContext> contexts, PairConsumer<Node, Integer> action) {
        for (int i = 0; i < contexts.size(); i++) {
            Node node = contexts.get(i).getVariable().getNode();
            Integer time = contexts.get(i).getTime();
            boolean seen = false;
            for (int j = 0; j < i && !seen; j++) {
                Integer t = contexts.get(j).getTime();
                seen = contexts.get(j).getVariable().getNode() == node && (t == null ? time == null : t.equals(time));
            }
            if (!seen) {
                action.accept(node, time);
            }
        }
    }

    /** As forEachChangedNodeTime, over the first count contexts. */
    static void forEachChangedNodeTimeArray(VariableContext[] contexts, int count, PairConsumer<Node, Integer> action) {
        forEachChangedNodeTime(Arrays.asList(contexts).subList(0, count), action);
    }

    /** The key of a node at a time: its index plus time times the node count. */
    static int nodeIndex(Node node, Integer time, int nodeCount) {
        return node.getIndex() + (time == null ? 0 : time) * nodeCount;
    }

    /** The key of a variable at a time: its index plus time times the variable count. */
    static int variableIndex(Variable variable, Integer time, int variableCount) {
        return variable.getIndex() + (time == null ? 0 : time) * variableCount;
    }

    /**
     * Numbers the distinct nodes and times of the factors as tasks: result.first lists the tasks
     * of each factor, second maps each nodeIndex key to its task, third and fourth hold the node
     * and time of each task.
     */
    static void buildIndexMaps(Network network, Distribution[] factors, int factorCount, QuadHolder<int[][], Map, NodeList, IntegerList> result) {
        int nodeCount = network.getNodes().size();
        Map<Integer, Integer> tasks = new HashMap<Integer, Integer>();
        NodeList nodes = new NodeList(factorCount);
        IntegerList times = new IntegerList(factorCount);
        int[][] factorTasks = new int[factorCount][];
        for (int f = 0; f < factorCount; f++) {
            IntList list = new IntList(4);
            VariableContextCollection contexts = factors[f].getSortedVariables();
            for (int i = 0; i < contexts.size(); i++) {
                Node node = contexts.get(i).getVariable().getNode();
                Integer time = contexts.get(i).getTime();
                int key = nodeIndex(node, time, nodeCount);
                Integer task = tasks.get(key);
                if (task == null) {
                    task = nodes.count;
                    tasks.put(key, task);
                    nodes.add(node);
                    times.add(time);
                }
                if (!contains(list, task)) {
                    list.add(task);
                }
            }
            factorTasks[f] = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                factorTasks[f][i] = list.get(i);
            }
        }
        result.first = factorTasks;
        result.second = tasks;
        result.third = nodes;
        result.fourth = times;
    }

    private static boolean contains(IntList list, int value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == value) {
                return true;
            }
        }
        return false;
    }

    /** The number of joint states of the discrete variables of each node. */
    static int[] computeStateCounts(int count, Node[] nodes) {
        int[] counts = new int[count];
        for (int i = 0; i < count; i++) {
            counts[i] = 1;
            for (Variable v : nodes[i].getVariables()) {
                if (v.getValueType() == VariableValueType.DISCRETE) {
                    counts[i] *= v.getStates().size();
                }
            }
        }
        return counts;
    }

    /**
     * For each task, its state (DELAYED for a continuous node with hard evidence in a network with
     * Gaussians, YES otherwise) and its rank: with Gaussians, continuous nodes (rank 0) are
     * eliminated before discrete ones (rank 1).
     */
    static void computeTaskStates(int taskCount, Distribution[] factors, boolean hasGaussian, int nodeCount, Map indexMap, Evidence evidence, PairHolder<ProcessState[], int[]> result) {
        ProcessState[] states = new ProcessState[taskCount];
        int[] ranks = new int[taskCount];
        Arrays.fill(states, ProcessState.YES);
        for (Distribution factor : factors) {
            for (VariableContext c : factor.getSortedVariables()) {
                int task = (Integer) indexMap.get(nodeIndex(c.getVariable().getNode(), c.getTime(), nodeCount));
                boolean continuous = c.getVariable().getValueType() == VariableValueType.CONTINUOUS;
                if (hasGaussian && !continuous) {
                    ranks[task] = 1;
                } else if (hasGaussian && evidence != null && evidence.getEvidenceType(c.getVariable(), c.getTime()) == EvidenceType.HARD) {
                    states[task] = ProcessState.DELAYED;
                }
            }
        }
        result.first = states;
        result.second = ranks;
    }

    /**
     * Eliminates the tasks one at a time, each time taking the candidate that ParentCounter
     * orders first: lowest rank, not DELAYED (until the listener releases it), fewest fill-in
     * edges, least fill-in weight, smallest cluster. Each elimination emits one cluster: the task
     * and its neighbours (child indices), the factors not yet used that hold the task (cluster
     * indices), the earlier clusters whose separator holds it (descendant indices, by emission
     * order), and its separator (ancestor and parent indices): the neighbours less those that
     * nothing else holds, which are eliminated with the task.
     */
    static void runSearch(int[][] factorTasks, int taskCount, ProcessState[] states, int[] ranks, int[] stateCounts, SampleListener listener) {
        final boolean[] fixed = new boolean[taskCount];
        BitSet[] adjacent = new BitSet[taskCount];
        IntrusiveList<ParentCounter> candidates = new IntrusiveList<ParentCounter>();
        IntrusiveListNode<ParentCounter>[] nodes = new IntrusiveListNode[taskCount];
        for (int t = 0; t < taskCount; t++) {
            adjacent[t] = new BitSet(taskCount);
            fixed[t] = states[t] == ProcessState.DELAYED;
            nodes[t] = new IntrusiveListNode<ParentCounter>(new ParentCounter(t, ranks[t], fixed[t]));
            candidates.addLast(nodes[t]);
        }
        for (int[] tasks : factorTasks) {
            for (int a : tasks) {
                for (int b : tasks) {
                    if (a != b) {
                        adjacent[a].set(b);
                    }
                }
            }
        }
        ItemCallback<Integer> release = new ItemCallback<Integer>() {
            @Override
            public void accept(Integer task) {
                fixed[task] = false;
            }
        };
        CandidateComparator comparator = new CandidateComparator();
        boolean[] assigned = new boolean[factorTasks.length];
        List<BitSet> separators = new ArrayList<BitSet>();
        while (candidates.count > 0) {
            IntrusiveListNode<ParentCounter> best = null;
            IntrusiveListNode<ParentCounter> node = candidates.head.next;
            for (int k = 0; k < candidates.count; k++, node = node.next) {
                int t = node.value.getIndex();
                ParentCounter counter = new ParentCounter(t, ranks[t], fixed[t]);
                counter.addLogValue(stateCounts[t]);
                for (int a = adjacent[t].nextSetBit(0); a >= 0; a = adjacent[t].nextSetBit(a + 1)) {
                    counter.addLogValue(stateCounts[a]);
                    for (int b = adjacent[t].nextSetBit(a + 1); b >= 0; b = adjacent[t].nextSetBit(b + 1)) {
                        if (!adjacent[a].get(b)) {
                            counter.add((double) stateCounts[a] * stateCounts[b]);
                        }
                    }
                }
                node.value = counter;
                if (best == null || comparator.compare(node, best) < 0) {
                    best = node;
                }
            }
            candidates.remove(best);
            int t = best.value.getIndex();
            IntList clusters = new IntList(4);
            for (int f = 0; f < factorTasks.length; f++) {
                if (!assigned[f] && contains(factorTasks[f], t)) {
                    assigned[f] = true;
                    clusters.add(f);
                }
            }
            IntList descendants = new IntList(4);
            for (int s = 0; s < separators.size(); s++) {
                if (separators.get(s) != null && separators.get(s).get(t)) {
                    separators.set(s, null);
                    descendants.add(s);
                }
            }
            // A neighbour that no other factor or separator holds is eliminated in this cluster
            // too, so that no later cluster is a bare copy of one separator.
            BitSet separator = (BitSet) adjacent[t].clone();
            IntList clique = new IntList(4);
            clique.add(t);
            for (int a = adjacent[t].nextSetBit(0); a >= 0; a = adjacent[t].nextSetBit(a + 1)) {
                clique.add(a);
                boolean held = ranks[a] != ranks[t] || fixed[a];
                for (int f = 0; f < factorTasks.length && !held; f++) {
                    held = !assigned[f] && contains(factorTasks[f], a);
                }
                for (int s = 0; s < separators.size() && !held; s++) {
                    held = separators.get(s) != null && separators.get(s).get(a);
                }
                if (!held) {
                    separator.clear(a);
                    candidates.remove(nodes[a]);
                }
            }
            IntList neighbours = new IntList(4);
            for (int a = adjacent[t].nextSetBit(0); a >= 0; a = adjacent[t].nextSetBit(a + 1)) {
                adjacent[a].clear(t);
                if (separator.get(a)) {
                    neighbours.add(a);
                    adjacent[a].or(separator);
                    adjacent[a].clear(a);
                } else {
                    for (int b = adjacent[a].nextSetBit(0); b >= 0; b = adjacent[a].nextSetBit(b + 1)) {
                        adjacent[b].clear(a);
                    }
                }
            }
            NodeSets sets = new NodeSets(neighbours, clique, neighbours, descendants, clusters);
            sets.setIndex(separators.size());
            separators.add(neighbours.size() > 0 ? separator : null);
            listener.emitSample(sets, neighbours.size() > 0, release);
        }
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * log P(evidence), or with MAX the log of the largest joint probability with it, over the
     * given nodes and times: the factors of the nodes reached from them (from all evidence, when
     * ancestral is unset) are multiplied and every variable eliminated.
     */
    static double computeLogLikelihood(Network network, QueryOptions options, TemporalPropagator propagator, Evidence evidence, FactorCache cache, Node[] nodes, Integer[] times, int count, Integer maxTime, boolean ancestral) {
        final FactorAccumulator accumulator = new FactorAccumulator(evidence, cache, network.getNodes().size());
        propagator.propagate(nodes, times, count, maxTime, options, ancestral ? null : evidence, null, false, new TriConsumer<Node, Integer, Boolean>() {
            @Override
            public void accept(Node node, Integer time, Boolean add) {
                accumulator.multiplyNode(node, time, add);
            }
        }, false);
        Distribution[] factors = new Distribution[accumulator.getFactorCount()];
        accumulator.copyFactors(factors);
        Table scalar = new Table(new ArrayList<VariableContext>());
        ValueHolder<Double> gaussian = new ValueHolder<Double>();
        factors = combineGaussians(factors, scalar, evidence, gaussian);
        ValueHolder<Double> rest = new ValueHolder<Double>();
        runMultiFactorQuery(network, options, factors, scalar, evidence, cache, rest, null, false);
        return accumulator.getLogLikelihood() + gaussian.value + rest.value;
    }

    /**
     * Lists each distinct node and time that has evidence, after clearing the lists; with MAX,
     * every node (temporal ones at each time up to maxTime), since the most probable explanation
     * involves them all.
     */
    static void collectQueryNodes(Evidence evidence, Variable[] variables, int count, Integer maxTime, NodeList nodes, IntegerList times, Network network, PropagationMethod method) {
        nodes.clear();
        times.count = 0;
        if (method == PropagationMethod.MAX) {
            for (Node node : network.getNodes()) {
                for (int t = 0; t <= (maxTime == null ? 0 : maxTime); t++) {
                    if (node.getTemporalType() != TemporalType.TEMPORAL && t > 0) {
                        break;
                    }
                    nodes.add(node);
                    times.add(node.getTemporalType() == TemporalType.TEMPORAL ? Integer.valueOf(t) : null);
                }
            }
            return;
        }
        for (int i = 0; i < count; i++) {
            Variable v = variables[i];
            Integer last = evidence.getMaxTime(v);
            for (int t = 0; t <= (last == null ? 0 : last); t++) {
                Integer time = last == null ? null : Integer.valueOf(t);
                if (evidence.getEvidenceType(v, time) == EvidenceType.NONE) {
                    continue;
                }
                boolean listed = false;
                for (int j = 0; j < nodes.count && !listed; j++) {
                    listed = nodes.nodes[j] == v.getNode() && (time == null ? times.values[j] == null : time.equals(times.values[j]));
                }
                if (!listed) {
                    nodes.add(v.getNode());
                    times.add(time);
                }
            }
        }
    }

    /** Copies the common settings; with includeOutputs, the log-likelihood and conflict requests too. */
    static void copyOptions(QueryOptions from, QueryOptions to, boolean includeOutputs) {
        to.setPropagation(from.getPropagation());
        to.setDecisionAlgorithm(from.getDecisionAlgorithm());
        to.setQueryEvidenceMode(from.getQueryEvidenceMode());
        to.setCancellation(from.getCancellation());
        to.setTerminalTime(from.getTerminalTime());
        if (includeOutputs) {
            to.setLogLikelihood(from.getLogLikelihood());
            to.setConflict(from.getConflict());
        }
    }

    /**
     * Scales a query result to sum to 1, or with MAX propagation so that its largest entry is 1;
     * throws when it is all zero, since the evidence is then impossible.
     */
    static void normalizeTable(Table table, QueryOptions options) throws InconsistentEvidenceException {
        boolean max = options.getPropagation() == PropagationMethod.MAX;
        double total = 0;
        for (int i = 0; i < table.size(); i++) {
            total = max ? Math.max(total, table.get(i)) : total + table.get(i);
        }
        if (!(total > 0) || Double.isInfinite(total)) {
            throw new InconsistentEvidenceException();
        }
        for (int i = 0; i < table.size(); i++) {
            table.set(i, table.get(i) / total);
        }
    }

    /** Scales the discrete part to sum to 1: first is the sum, second its log; a zero sum is left as it is. */
    static void normalizeDistribution(Distribution distribution, PairHolder<Double, Double> result) {
        Table table = distribution.getTable();
        double sum = table.sum();
        if (sum > 0 && sum != 1) {
            for (int i = 0; i < table.size(); i++) {
                table.set(i, table.get(i) / sum);
            }
        }
        result.first = sum;
        result.second = Math.log(sum);
    }

    /** As normalizeDistribution: first is the scale taken out, second its log. */
    static void normalizeTableValues(Table table, PairHolder result) {
        normalizeDistribution(table, result);
    }

    /** Scales the table to sum to 1; first is then its largest entry and second its smallest. */
    static void normalizeTableRange(Table table, PairHolder<Double, Double> result) {
        normalizeDistribution(table, result);
        result.first = Double.NEGATIVE_INFINITY;
        result.second = Double.POSITIVE_INFINITY;
        for (int i = 0; i < table.size(); i++) {
            result.first = Math.max(result.first, table.get(i));
            result.second = Math.min(result.second, table.get(i));
        }
    }

    /** Scales the table to sum to 1; first is its largest entry before, second its sum. */
    static void normalizeLogTable(Table table, PairHolder<Double, Double> result) {
        double max = 0;
        for (int i = 0; i < table.size(); i++) {
            max = Math.max(max, table.get(i));
        }
        normalizeDistribution(table, result);
        result.second = result.first;
        result.first = max;
    }

    /**
     * Turns log values into linear ones that sum to total, in place; first is the log of the sum
     * of the exponentials, second the log of total. All -infinity gives all 0.
     */
    static void logSumNormalize(double[] logs, double total, PairHolder<Double, Double> result) {
        double sum = Double.NEGATIVE_INFINITY;
        for (double v : logs) {
            sum = logSumExp(sum, v);
        }
        double logTotal = Math.log(total);
        for (int i = 0; i < logs.length; i++) {
            logs[i] = sum == Double.NEGATIVE_INFINITY ? 0 : Math.exp(logTotal + logs[i] - sum);
        }
        result.first = sum;
        result.second = logTotal;
    }

    /**
     * A new distribution: the node's distribution with the evidence at time (context times are
     * offsets from it) applied, hard evidence instantiating its variables away (but for continuous
     * heads, which applyEvidence conditions on once their tails are gone) and soft evidence
     * on its heads multiplied in. With normalize, a table changed by evidence is scaled to sum to
     * 1 and result holds the scale and its log; otherwise 1 and 0.
     */
    static Distribution instantiateEvidence(Node node, Distribution distribution, Evidence evidence, Integer time, boolean normalize, PairHolder result) {
        VariableContextCollection contexts = distribution.getSortedVariables();
        Double[] values = null;
        List<Table> soft = new ArrayList<Table>();
        for (int i = 0; i < contexts.size(); i++) {
            VariableContext c = contexts.get(i);
            Integer t = c.getTime() == null ? null : time == null ? c.getTime() : Integer.valueOf(time + c.getTime());
            EvidenceType type = evidence.getEvidenceType(c.getVariable(), t);
            if (type == EvidenceType.HARD && !(distribution instanceof CLGaussian && c.isHead() && c.getVariable().getValueType() == VariableValueType.CONTINUOUS)) {
                values = values == null ? new Double[contexts.size()] : values;
                values[i] = evidence.get(c.getVariable(), t);
            } else if (type == EvidenceType.SOFT && c.isHead()) {
                double[] likelihoods = new double[c.getVariable().getStates().size()];
                evidence.getStates(c.getVariable(), likelihoods, t);
                Table table = new Table(new VariableContext[] {c}, 1);
                table.copyFrom(likelihoods);
                soft.add(table);
            }
        }
        Distribution instantiated = values == null ? distribution.copy() : distribution.instantiate(values);
        for (Table table : soft) {
            instantiated.getTable().multiplyInPlace(table);
        }
        result.first = 1.0;
        result.second = 0.0;
        if (normalize && instantiated instanceof Table && (values != null || soft.size() > 0)) {
            normalizeDistribution(instantiated, result);
        }
        return instantiated;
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

    /**
     * Eliminates every variable the query lacks from the product of the factors, summing (SUM) or
     * maximizing (MAX), continuous ones first, each time the one whose product is smallest, and
     * marginalizes the rest into the query. logLikelihood receives the log of the total (or largest) mass; the product
     * over the query's variables is registered in results when that is given. With normalize the
     * query is scaled to that total.
     */
    static void runMultiFactorQuery(Network network, QueryOptions options, Distribution[] factors, Distribution query, Evidence evidence, FactorCache cache, ValueHolder<Double> logLikelihood, DistributionCache results, boolean normalize) {
        PropagationMethod method = options.getPropagation();
        VariableContextCollection keep = query.getSortedVariables();
        List<Distribution> pool = new ArrayList<Distribution>();
        for (Distribution f : factors) {
            if (f != null) {
                pool.add(f);
            }
        }
        double log = 0;
        while (true) {
            VariableContext best = null;
            double bestSize = Double.POSITIVE_INFINITY;
            boolean bestDiscrete = true;
            for (Distribution f : pool) {
                for (VariableContext c : f.getSortedVariables()) {
                    if (!keep.contains(c, true)) {
                        double size = productSize(pool, c);
                        // continuous variables go first: summing a discrete one out of a Gaussian
                        // with continuous tails would keep only the mixture's moments
                        boolean discrete = c.getVariable().getValueType() == VariableValueType.DISCRETE;
                        if (discrete == bestDiscrete ? size < bestSize : bestDiscrete) {
                            best = c;
                            bestSize = size;
                            bestDiscrete = discrete;
                        }
                    }
                }
            }
            if (best == null) {
                break;
            }
            Distribution product = null;
            for (int i = pool.size() - 1; i >= 0; i--) {
                if (pool.get(i).getSortedVariables().contains(best, true)) {
                    product = product == null ? pool.get(i) : product.multiply(pool.get(i));
                    pool.remove(i);
                }
            }
            // a discrete variable is summed out only once the continuous tails have joined as
            // heads, so that the mixture's moments stay exact
            for (int i = pool.size() - 1; bestDiscrete && product instanceof CLGaussian && i >= 0; i--) {
                boolean joins = false;
                if (pool.get(i) instanceof CLGaussian) {
                    for (VariableContext c : ((CLGaussian) pool.get(i)).getSortedContinuousHead()) {
                        joins |= ((CLGaussian) product).getSortedContinuousTail().contains(c, true);
                    }
                }
                if (joins) {
                    product = product.multiply(pool.remove(i));
                    i = pool.size();
                }
            }
            List<VariableContext> rest = new ArrayList<VariableContext>(product.getSortedVariables());
            rest.remove(product.getSortedVariables().indexOf(best, true));
            Distribution next = product instanceof CLGaussian ? new CLGaussian(rest) : new Table(rest);
            next.marginalize(product, method);
            PairHolder<Double, Double> scale = new PairHolder<Double, Double>();
            normalizeDistribution(next, scale);
            log += scale.second;
            pool.add(next);
        }
        Distribution product = null;
        for (Distribution f : pool) {
            product = product == null ? f : product.multiply(f);
        }
        if (product == null) {
            product = new Table(new ArrayList<VariableContext>());
            product.getTable().setAll(1);
        }
        query.marginalize(product, method);
        Table table = query.getTable();
        double total = 0;
        for (int i = 0; i < table.size(); i++) {
            total = method == PropagationMethod.MAX ? Math.max(total, table.get(i)) : total + table.get(i);
        }
        logLikelihood.value = log + Math.log(total);
        if (results != null && product.getSortedVariables().size() > 0) {
            results.register(product);
        }
        if (normalize && total > 0) {
            for (int i = 0; i < table.size(); i++) {
                table.set(i, table.get(i) / total);
            }
        }
    }

    /** The number of discrete states of the variables of the factors that hold context. */
    private static double productSize(List<Distribution> pool, VariableContext context) {
        List<VariableContext> union = new ArrayList<VariableContext>();
        double size = 1;
        for (Distribution f : pool) {
            if (f.getSortedVariables().contains(context, true)) {
                for (VariableContext c : f.getSortedVariables()) {
                    boolean listed = false;
                    for (VariableContext u : union) {
                        listed |= u.getVariable() == c.getVariable() && (u.getTime() == null ? c.getTime() == null : u.getTime().equals(c.getTime()));
                    }
                    if (!listed) {
                        union.add(c);
                        size *= Math.max(1, c.getVariable().getStates().size());
                    }
                }
            }
        }
        return size;
    }

    static void marginalizeInto(Distribution target, Distribution source, PropagationMethod method) {
        target.marginalize(source, method);
    }

    /**
     * Multiplies each table factor into a later one, or failing that an earlier one, that holds
     * all its variables and sets its slot to null; a read-only receiver (any, with copy) is copied
     * first. Returns the number of factors left.
     */
    static int mergeFactors(Distribution[] factors, int count, boolean copy) {
        int left = 0;
        for (int i = 0; i < count; i++) {
            Distribution small = factors[i];
            if (small == null) {
                continue;
            }
            int into = -1;
            for (int j = count - 1; j >= 0 && into < 0 && small instanceof Table; j--) {
                if (j != i && factors[j] instanceof Table && factors[j].getSortedVariables().containsAll(small.getSortedVariables(), true)) {
                    into = j;
                }
            }
            if (into < 0) {
                left++;
                continue;
            }
            if (copy || factors[into].isReadOnly()) {
                factors[into] = factors[into].copy();
            }
            factors[into].getTable().multiplyInPlace(small.getTable());
            factors[i] = null;
        }
        return left;
    }

    /** Writes the joint result of split divided by its marginal over the tail into the original query. */
    static void passMessage(QueryDistribution split, Distribution tail, QueryDistribution original) {
        Distribution joint = split.getDistribution();
        tail.marginalize(joint, PropagationMethod.SUM);
        copyValues(joint.divide(tail), original.getDistribution());
        original.setLogLikelihood(split.getLogLikelihood());
    }

    /** Copies the values of one distribution into another of the same variables. */
    private static void copyValues(Distribution from, Distribution to) {
        from.getTable().copyTo(to.getTable());
        if (to instanceof CLGaussian) {
            CLGaussian f = (CLGaussian) from;
            CLGaussian t = (CLGaussian) to;
            int heads = t.getSortedContinuousHead().size();
            for (int r = 0; r < t.getTable().size(); r++) {
                for (int h = 0; h < heads; h++) {
                    t.setMean(r, h, f.getMean(r, h));
                    for (int k = 0; k < heads; k++) {
                        t.setCovariance(r, h, k, f.getCovariance(r, h, k));
                    }
                    for (int k = 0; k < t.getSortedContinuousTail().size(); k++) {
                        t.setWeight(r, h, k, f.getWeight(r, h, k));
                    }
                }
            }
        }
    }

    /** Replaces the evidence of target with that of source, each variable mapped through map. */
    static void copyEvidence(Evidence source, Evidence target, Map<Variable, Variable> map) {
        target.clear();
        Variable[] variables = new Variable[source.size()];
        source.getVariables(variables);
        for (Variable v : variables) {
            Variable w = map.get(v);
            Integer last = source.getMaxTime(v);
            for (int t = 0; t <= (last == null ? 0 : last); t++) {
                Integer time = last == null ? null : Integer.valueOf(t);
                EvidenceType type = source.getEvidenceType(v, time);
                if (type == EvidenceType.HARD) {
                    target.set(w, source.get(v, time), time);
                } else if (type == EvidenceType.SOFT) {
                    double[] likelihoods = new double[v.getStates().size()];
                    source.getStates(v, likelihoods, time);
                    target.setStates(w, likelihoods, time);
                }
            }
        }
    }

    /** Replaces the queries of target with copies of those of source over the mapped variables. */
    static void copyQueryDistributions(QueryDistributionCollection source, QueryDistributionCollection target, Map<Variable, Variable> map) {
        target.clear();
        for (QueryDistribution query : source) {
            List<VariableContext> contexts = new ArrayList<VariableContext>();
            for (VariableContext c : query.getDistribution().getSortedVariables()) {
                contexts.add(new VariableContext(map.get(c.getVariable()), c.getTime(), c.getHeadTail()));
            }
            QueryDistribution copy = target.add(query.getDistribution() instanceof CLGaussian ? new CLGaussian(contexts) : new Table(contexts));
            copy.setIsEnabled(query.getIsEnabled());
            copy.setQueryLogLikelihood(query.getQueryLogLikelihood());
            copy.setComparison(query.getComparison());
            copy.setQueryDistance(query.getQueryDistance());
        }
    }

    /** Copies the results, log-likelihoods and distances of source back into the enabled queries of target. */
    static void copyQueryResults(QueryDistributionCollection target, QueryDistributionCollection source, Map<Variable, Variable> map) {
        for (int i = 0; i < target.size(); i++) {
            QueryDistribution query = target.get(i);
            if (query.getIsEnabled()) {
                copyValues(source.get(i).getDistribution(), query.getDistribution());
                query.setLogLikelihood(source.get(i).getLogLikelihood());
                query.setDistance(source.get(i).getDistance());
            }
        }
    }

    /**
     * Gives a noisy node the ordinary table its noisy-max distributions define: its state is the
     * largest of independent draws from the leak and from each parent's table at the parent's
     * state, so P(state at most y) is the product of the same for each draw.
     */
    static void expandNoisyNode(Node node) {
        Variable v = node.getVariables().get(0);
        Distribution cumulative = null;
        for (Map.Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet()) {
            Table table = entry.getValue().getTable().copy();
            int axis = table.getSortedVariables().indexOf(v, null);
            int stride = table.stateRepeat(axis);
            for (int k = 0; k < table.size(); k++) {
                if ((k / stride) % table.stateCount(axis) > 0) {
                    table.set(k, table.get(k) + table.get(k - stride));
                }
            }
            cumulative = cumulative == null ? table : cumulative.multiply(table);
        }
        Table result = cumulative.getTable();
        int axis = result.getSortedVariables().indexOf(v, null);
        int stride = result.stateRepeat(axis);
        for (int k = result.size() - 1; k >= 0; k--) {
            if ((k / stride) % result.stateCount(axis) > 0) {
                result.set(k, result.get(k) - result.get(k - stride));
            }
        }
        node.getDistributionOptions().setNoisyType(NoisyType.NONE);
        Table cpt = node.newDistribution().getTable();
        result.copyTo(cpt);
        node.setDistribution(cpt);
    }

    /** The variable of the list whose node has the nodes of all the others as ancestors, or null. */
    static Variable findCommonUtilityVariable(List<Variable> variables) {
        for (Variable candidate : variables) {
            boolean below = true;
            for (Variable other : variables) {
                below &= other.getNode() == candidate.getNode() || isAncestor(other.getNode(), candidate.getNode());
            }
            if (below) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isAncestor(Node ancestor, Node node) {
        for (Link link : node.getLinksIn()) {
            if (link.getFrom() == ancestor || (link.getFrom() != node && isAncestor(ancestor, link.getFrom()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads evidence written by writeEvidenceXml, replacing what the evidence held: an
     * evidence element with a variable element for each finding, naming the variable, with an
     * optional time and either a value (a state index for a discrete variable) or likelihoods.
     */
    static void readEvidenceXml(DefaultEvidence evidence, InputStream input) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(input);
        evidence.clear();
        while (reader.hasNext()) {
            if (reader.next() != XMLStreamConstants.START_ELEMENT || !reader.getLocalName().equals("variable")) {
                continue;
            }
            Variable variable = evidence.getNetwork().getVariables().get(reader.getAttributeValue(null, "name"), true);
            String time = reader.getAttributeValue(null, "time");
            Integer t = time == null ? null : Integer.valueOf(time);
            String value = reader.getAttributeValue(null, "value");
            if (value != null) {
                evidence.set(variable, Double.valueOf(value), t);
            } else {
                String[] items = reader.getAttributeValue(null, "likelihoods").trim().split("\\s+");
                double[] likelihoods = new double[items.length];
                for (int i = 0; i < items.length; i++) {
                    likelihoods[i] = Double.parseDouble(items[i]);
                }
                evidence.setStates(variable, likelihoods, t);
            }
        }
        reader.close();
    }

    /** Writes the evidence as XML; see readEvidenceXml. */
    static void writeEvidenceXml(DefaultEvidence evidence, OutputStream output) throws XMLStreamException {
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output, "utf-8");
        writer.writeStartDocument("utf-8", "1.0");
        writer.writeStartElement("evidence");
        Variable[] variables = new Variable[evidence.size()];
        evidence.getVariables(variables);
        for (Variable v : variables) {
            Integer last = evidence.getMaxTime(v);
            for (int t = 0; t <= (last == null ? 0 : last); t++) {
                Integer time = last == null ? null : Integer.valueOf(t);
                EvidenceType type = evidence.getEvidenceType(v, time);
                if (type == EvidenceType.NONE) {
                    continue;
                }
                writer.writeEmptyElement("variable");
                writer.writeAttribute("name", v.getName());
                if (time != null) {
                    writer.writeAttribute("time", time.toString());
                }
                if (type == EvidenceType.HARD) {
                    writer.writeAttribute("value", evidence.get(v, time).toString());
                } else {
                    double[] likelihoods = new double[v.getStates().size()];
                    evidence.getStates(v, likelihoods, time);
                    StringBuilder text = new StringBuilder();
                    for (double l : likelihoods) {
                        text.append(text.length() == 0 ? "" : " ").append(l);
                    }
                    writer.writeAttribute("likelihoods", text.toString());
                }
            }
        }
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }

    /** Throws when a variable's key at the time would fall outside the keys of variableCount variables. */
    static void checkVariable(Variable variable, Integer time, int variableCount) {
        if (variable.getIndex() >= variableCount || (time != null && time < 0)) {
            throw new IllegalArgumentException(String.format("Variable [%s] is not in the network at time [%s].", variable.getName(), time));
        }
    }

    /** Throws when the options name a negative terminal time. */
    static void validateOptions(QueryOptions options) {
        if (options.getTerminalTime() != null && options.getTerminalTime() < 0) {
            throw new IllegalArgumentException("The terminal time cannot be negative.");
        }
    }

    /** The largest absolute difference between the entries of two tables of one layout. */
    static double maxDifference(Distribution a, Distribution b) {
        double max = 0;
        for (int i = 0; i < a.getTable().size(); i++) {
            max = Math.max(max, Math.abs(a.getTable().get(i) - b.getTable().get(i)));
        }
        return max;
    }

    // Gaussian members

    /**
     * The gaussian conditioned on the hard evidence on its continuous heads (itself when there is
     * none): the densities of the values multiply the rows of its table, scaled so that the
     * largest is 1, and logDensity receives the log of that scale (0 with no such evidence).
     */
    static Distribution applyEvidence(CLGaussian gaussian, Evidence evidence, ValueHolder<Double> logDensity) {
        double[] logs = new double[gaussian.getTable().size()];
        CLGaussian result = gaussian;
        for (VariableContext c : gaussian.getSortedContinuousHead()) {
            if (evidence.getEvidenceType(c.getVariable(), c.getTime()) == EvidenceType.HARD) {
                double[] density = new double[logs.length];
                result = result.instantiateHead(c.getVariable(), evidence.get(c.getVariable(), c.getTime()), c.getTime(), density);
                for (int r = 0; r < logs.length; r++) {
                    logs[r] += density[r];
                }
            }
        }
        double scale = Double.NEGATIVE_INFINITY;
        for (double log : logs) {
            scale = Math.max(scale, log);
        }
        logDensity.value = result == gaussian || Double.isInfinite(scale) ? 0.0 : scale;
        for (int r = 0; r < logs.length && result != gaussian; r++) {
            result.getTable().set(r, result.getTable().get(r) * Math.exp(logs[r] - logDensity.value));
        }
        return result;
    }

    /**
     * The gaussian conditioned on the value of one head, its table rescaled from the densities by
     * {@link SamplingUtil#normalizeHead}: normalizer.second is the log of the scale, first the scale.
     */
    static CLGaussian instantiateHeadEvidence(CLGaussian gaussian, PairHolder<Double, Double> normalizer, Variable variable, Integer time, Double value) {
        Pair<Double, Double> scale = new Pair<Double, Double>();
        CLGaussian result = SamplingUtil.normalizeHead(gaussian, scale, variable, time, value);
        normalizer.first = scale.first;
        normalizer.second = scale.second;
        return result;
    }

    /**
     * When hard evidence falls on a continuous head, multiplies the Gaussian factors into one,
     * each after those with its tails as heads, and conditions it on the evidence (applyEvidence,
     * whose log scale logLikelihood receives); the other factors are returned as they are.
     */
    static Distribution[] combineGaussians(Distribution[] factors, Distribution query, Evidence evidence, ValueHolder<Double> logLikelihood) {
        logLikelihood.value = 0.0;
        List<Distribution> result = new ArrayList<Distribution>();
        List<CLGaussian> gaussians = new ArrayList<CLGaussian>();
        boolean observed = false;
        for (Distribution f : factors) {
            if (f instanceof CLGaussian) {
                gaussians.add((CLGaussian) f);
                for (VariableContext c : ((CLGaussian) f).getSortedContinuousHead()) {
                    observed |= evidence.getEvidenceType(c.getVariable(), c.getTime()) == EvidenceType.HARD;
                }
            } else if (f != null) {
                result.add(f);
            }
        }
        if (!observed) {
            return factors;
        }
        Distribution product = null;
        while (gaussians.size() > 0) {
            int next = 0;
            for (int i = 0; i < gaussians.size(); i++) {
                boolean ready = true;
                for (VariableContext c : gaussians.get(i).getSortedContinuousTail()) {
                    for (CLGaussian g : gaussians) {
                        ready &= !g.getSortedContinuousHead().contains(c, true);
                    }
                }
                if (ready) {
                    next = i;
                    break;
                }
            }
            product = product == null ? gaussians.get(next) : product.multiply(gaussians.get(next));
            gaussians.remove(next);
        }
        result.add(applyEvidence((CLGaussian) product, evidence, logLikelihood));
        return result.toArray(new Distribution[result.size()]);
    }

    /** Writes the running means of means and the running covariances of covariances into the row of the gaussian. */
    static void updateVariances(RunningCovariance means, RunningCovariance covariances, CLGaussian gaussian, int row, double c, double d, boolean e, ScoreHolder score, double f, boolean g, UnaryFunction unary, BinaryFunction binary) {
        for (int h = 0; h < means.getDimension(); h++) {
            gaussian.setMean(row, h, means.getMean(h));
            for (int h2 = h; h2 < means.getDimension(); h2++) {
                gaussian.setCovariance(row, h, h2, covariances.getCovariance(h, h2));
            }
        }
    }
}
