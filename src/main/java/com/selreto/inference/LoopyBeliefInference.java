/*
 * Answers queries on a discrete network, optionally unrolled over time slices, by loopy belief
 * propagation. query first offers each request to three other runners and stops at the first that
 * handles it; otherwise it validates the options, collects the enabled query distributions that
 * still need propagation, and sizes one slice state per node and time. It then calls
 * propagateMessages until the largest message change is within the tolerance, and
 * propagateDistributions reads each answer from the converged messages. Slice states in
 * nodeBeliefs persist across queries and are rebuilt by initializeStructures only when
 * structureDirty is set; the four context pools are cleared after every query.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LoopyBeliefInference implements Inference {
    private NoisyNetworkInference treeInference;
    private DecisionInference chainInference;
    private Network network;
    /**
     * Indexed by node index, then by time slice. Non-temporal nodes keep exactly one slot at index
     * 0, while temporal nodes start with one slot and grow to targetMax + 1 during query.
     */
    private NodeSliceState[][] nodeBeliefs;
    /**
     * Maps a node's getIndex() to its position in topological order, so findLeadingNode can tell
     * which of two nodes lies further downstream; for example, if the sort yields [C, A, B] for
     * indices A=0, B=1, C=2, the array becomes {1, 2, 0}.
     */
    private int[] topologicalIndex;
    private QueryDistributionCollection queryDistributions;
    private TailQueryRunner primaryInference;
    private Evidence evidence;
    private Evidence baseEvidence;
    private ComparisonQueryRunner auxInference;
    /**
     * Created lazily on the same network and used only for query distributions that need evidence
     * retraction; its options and output objects are created with it and reused by later
     * retractions.
     */
    private LoopyBeliefInference subInference;
    private LoopyBeliefQueryOptions subQueryOptions;
    private LoopyBeliefQueryOutput subQueryOutput;
    /**
     * Scratch buffer sized to the network's variable count; query fills it with the evidence
     * variables and their count before working out the latest evidence time.
     */
    private VariableList evidenceState;
    private boolean evidenceDirty;
    /**
     * The four pools are scratch lists for splitEvidenceVariables; query clears them all in its
     * finally block, so nothing in them survives from one query to the next.
     */
    private VariableContextList distributionPool;
    private VariableContextList marginalPool;
    private VariableContextList productPool;
    private VariableContextList quotientPool;
    /**
     * Set through markStructureDirty; the next query rebuilds nodeBeliefs and topologicalIndex
     * before it reads any evidence.
     */
    private boolean structureDirty;

    /**
     * The slice states are built right here, so a network that is not a DAG is rejected with
     * InvalidNetworkException at construction rather than at the first query.
     */
    public LoopyBeliefInference(Network network) {
        this.primaryInference = new TailQueryRunner(new LoopyBeliefInferenceFactory());
        this.distributionPool = new VariableContextList(4);
        this.marginalPool = new VariableContextList(4);
        this.productPool = new VariableContextList(4);
        this.quotientPool = new VariableContextList(4);
        if (network == null) {
            throw new NullPointerException("network");
        }
        this.network = network;
        this.evidence = new DefaultEvidence(network);
        // The monitor is given the network and this instance, and no reference to it is kept here.
        new LoopyBeliefMonitor(network, this);
        this.queryDistributions = new DefaultQueryDistributionCollection(network);
        this.treeInference = new NoisyNetworkInference(network, new LoopyBeliefInferenceFactory());
        this.chainInference = new DecisionInference(network, new LoopyBeliefInferenceFactory());
        this.initializeStructures();
        this.evidenceDirty = false;
    }

    @Override
    public final Network getNetwork() {
        return this.network;
    }

    @Override
    public final Evidence getEvidence() {
        return this.evidence;
    }

    @Override
    public final void setEvidence(Evidence value) {
        // Replacing the evidence marks nothing dirty; the next query reads the new object
        // directly.
        if (value == null) {
            throw new NullPointerException();
        }
        this.evidence = value;
    }

    @Override
    public final Evidence getBaseEvidence() {
        return this.baseEvidence;
    }

    /**
     * Accepts null, unlike setEvidence; base evidence is only passed on to the tree, decision and
     * comparison runners and plays no part in the message passing here.
     */
    @Override
    public final void setBaseEvidence(Evidence value) {
        this.baseEvidence = value;
    }

    /**
     * Creates a fresh slice state for every node, which discards all messages built so far,
     * recomputes the topological positions and resizes evidenceState to the current variable
     * count.
     */
    private void initializeStructures() {
        if (!this.network.isDag()) {
            throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
        }
        final int n = this.network.getNodes().size();
        this.nodeBeliefs = new NodeSliceState[n][];
        for (int i = 0; i < n; ++i) {
            final Node node = this.network.getNodes().get(i);
            this.nodeBeliefs[i] = new NodeSliceState[1];
            // Temporal nodes start with a slice at time 0; other nodes carry a null time, which
            // marks their single slice as time-independent.
            this.nodeBeliefs[i][0] = new NodeSliceState(this.network.getNodes().get(i), (node.getTemporalType() == TemporalType.TEMPORAL) ? Integer.valueOf(0) : null);
        }
        final Node[] topologicalOrder = TopologicalSort.sort(this.network);
        this.topologicalIndex = new int[n];
        for (int j = 0; j < n; ++j) {
            final Node sortNode = topologicalOrder[j];
            this.topologicalIndex[sortNode.getIndex()] = j;
        }
        this.evidenceState = new VariableList(this.network.getVariables().size());
        this.structureDirty = false;
    }

    /**
     * The next query calls initializeStructures, which throws away every slice and message built
     * so far.
     */
    final void markStructureDirty() {
        this.structureDirty = true;
    }

    /**
     * Only sets a flag, which query resets before propagating.
     */
    final void markEvidenceDirty() {
        this.evidenceDirty = true;
    }

    @Override
    public final QueryDistributionCollection getQueryDistributions() {
        return this.queryDistributions;
    }

    @Override
    public final void setQueryDistributions(QueryDistributionCollection value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.queryDistributions = value;
    }

    /**
     * Delegation order matters: the tail-split runner, then the tree runner, then the decision
     * runner each get first refusal, and the first to return true ends the query, so none of the
     * checks below apply to queries they handle.
     */
    @Override
    public final void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {
        try {
            if (this.primaryInference.runTailSplitQuery(this, queryOptions, queryOutput)) {
                return;
            }
            if (this.treeInference.query(this.queryDistributions, this.evidence, this.baseEvidence, queryOptions, queryOutput)) {
                return;
            }
            if (this.chainInference.inferWithDecisions(this.queryDistributions, this.evidence, this.baseEvidence, queryOptions, queryOutput)) {
                return;
            }
            // Reached only when no runner took the query, so the null checks below come after
            // queryOptions and queryOutput have already been passed to all three runners.
            Network.validateTrialSession();
            if (queryOptions == null) {
                throw new NullPointerException("queryOptions");
            }
            // Options of any other QueryOptions type fall back to a tolerance of 0.001 on the
            // largest message change.
            final LoopyBeliefQueryOptions qo = queryOptions instanceof LoopyBeliefQueryOptions ? ((LoopyBeliefQueryOptions)queryOptions) : null;
            double tolerance = 0.001;
            if (qo != null) {
                tolerance = qo.getTolerance();
            }
            if (queryOutput == null) {
                throw new NullPointerException("queryOutput");
            }
            if (queryOptions.getLogLikelihood()) {
                throw new UnsupportedOperationException("This algorithm does not currently support log likelihood calculations.");
            }
            if (queryOptions.getConflict()) {
                throw new UnsupportedOperationException("This algorithm does not currently support conflict calculations.");
            }
            InferenceHelper.validateOptions(queryOptions);
            if (this.evidenceDirty) {
                this.evidenceDirty = false;
            }
            // Structural changes since the last query force a rebuild, which also resets every
            // stored message, before evidence is read.
            if (this.structureDirty) {
                this.initializeStructures();
            }
            // The output is reset only after the checks above have passed, so a query rejected by
            // them leaves the previous output untouched.
            queryOutput.reset();
            this.evidence.getVariables(this.evidenceState.variables);
            this.evidenceState.count = this.evidence.size();
            // evidenceMax is derived from the evidence variables and the terminal time and is
            // later combined with queryMax to decide how many slices to unroll.
            final Integer evidenceMax = InferenceHelper.computeMaxTime(this.evidence, this.evidenceState.variables, this.evidenceState.count, queryOptions.getTerminalTime());
            List<Distribution> distributions = new ArrayList<Distribution>();
            // distributions holds what propagation must answer; originalDistributions maps a query
            // distribution to the reduced replacement that was propagated in its place, so the
            // answer can be filled back with evidence afterwards.
            Map<Distribution, Distribution> originalDistributions = new HashMap<Distribution, Distribution>();
            // Threaded through each retraction call by way of a Flag, so whatever value one call
            // leaves is what the next call starts with.
            boolean retracted = false;
            Integer queryMax = null;
            for (int k = 0; k < this.queryDistributions.size(); ++k) {
                final QueryDistribution qd = this.queryDistributions.get(k);
                if (qd.getIsEnabled()) {
                    // Any earlier log likelihood on the query is cleared, since this algorithm
                    // never computes one.
                    qd.setLogLikelihood(null);
                    if (qd.getQueryLogLikelihood()) {
                        throw new UnsupportedOperationException("This algorithm does not support query distribution log likelihoods");
                    }
                    InferenceHelper.validateQuery(qd.getDistribution(), this.evidence, queryOptions, false);
                    // Query distributions that need retraction are answered entirely by the
                    // sub-engine and never enter the propagation list.
                    if (InferenceHelper.needsRetraction(qd.getDistribution(), queryOptions, this.evidence)) {
                        if (this.subInference == null) {
                            this.subInference = new LoopyBeliefInference(this.network);
                            this.subQueryOptions = new LoopyBeliefQueryOptions();
                            this.subQueryOutput = new LoopyBeliefQueryOutput();
                        }
                        final Flag retraction = new Flag();
                        retraction.flag = retracted;
                        InferenceHelper.queryWithRetraction(qd, queryOptions, this.subInference, this.subQueryOptions, this.subQueryOutput, this.evidence, this.subInference.getEvidence(), retraction);
                        retracted = retraction.flag;
                    } else if (!InferenceHelper.setScalarDistribution(qd.getDistribution()) && !InferenceHelper.trySingleNodeQuery(qd.getDistribution(), this.evidence, this.network, queryOptions.getPropagation())) {
                        // out-parameter: replacement distribution and whether evidence alone answers the query
                        final PairHolder<Distribution, Boolean> split = new PairHolder<Distribution, Boolean>();
                        final boolean hasExtra = InferenceHelper.splitEvidenceVariables(qd.getDistribution(), this.evidence, this.quotientPool, this.marginalPool, this.productPool, split);
                        final Distribution originalDistribution = split.first;
                        final boolean allEvidence = split.second;
                        // hasExtra means the query includes evidence variables: if evidence covers
                        // all of them the answer is set from evidence and propagation is skipped
                        // for this query, otherwise the reduced replacement is propagated and
                        // filled back after convergence.
                        if (hasExtra) {
                            if (allEvidence) {
                                InferenceHelper.setEvidenceDistribution(qd.getDistribution(), this.evidence);
                                continue;
                            } else {
                                originalDistributions.put(qd.getDistribution(), originalDistribution);
                                distributions.add(originalDistribution);
                            }
                        } else {
                            distributions.add(qd.getDistribution());
                        }
                        // queryMax tracks the latest time slice among the distributions to
                        // propagate; the last element added is always the one just handled,
                        // whichever branch added it.
                        queryMax = InferenceHelper.maxTime(queryMax, InferenceHelper.maxTimeOfDistribution(distributions.get(distributions.size() - 1), queryOptions.getTerminalTime()));
                    }
                }
            }
            // When nothing needs propagation, because every enabled query was answered by
            // retraction, a shortcut or evidence alone, only the comparison queries run.
            if (distributions.size() <= 0) {
                runComparisonQueries(queryOptions);
                return;
            }
            // Slices are unrolled up to the later of the evidence and query times, and with no
            // times at all only slice 0 exists; for example, evidence up to time 3 and a query at
            // time 5 give targetMax 5, so temporal nodes get slices 0 to 5.
            Integer targetMax = InferenceHelper.maxTime(evidenceMax, queryMax);
            if (targetMax == null) {
                targetMax = 0;
            }
            for (int i = 0; i < this.nodeBeliefs.length; ++i) {
                final Node node = this.network.getNodes().get(i);
                for (int j = 0; j < node.getVariables().size(); ++j) {
                    // Checked per query rather than at construction, so a network with continuous
                    // variables builds fine but fails once a query reaches propagation.
                    if (node.getVariables().get(j).getValueType() == VariableValueType.CONTINUOUS) {
                        throw new UnsupportedOperationException("This algorithm does not currently support continuous nodes/variables.");
                    }
                }
                if (node.getTemporalType() != TemporalType.TEMPORAL) {
                    final NodeSliceState st = this.nodeBeliefs[i][0];
                    st.update(this.evidence, targetMax, queryOptions.getTerminalTime());
                } else {
                    // Slice arrays only grow; slices beyond targetMax left from an earlier, longer
                    // query are kept but are neither updated nor propagated in this query.
                    if (this.nodeBeliefs[i].length < targetMax + 1) {
                        final NodeSliceState[] nt = new NodeSliceState[targetMax + 1];
                        System.arraycopy(this.nodeBeliefs[i], 0, nt, 0, this.nodeBeliefs[i].length);
                        this.nodeBeliefs[i] = nt;
                    }
                    for (int t = 0; t <= targetMax; ++t) {
                        NodeSliceState st2 = this.nodeBeliefs[i][t];
                        // Missing slices, including the slots just added by the resize, are
                        // created here; existing ones are reused and refreshed by update.
                        if (st2 == null) {
                            st2 = new NodeSliceState(node, t);
                            this.nodeBeliefs[i][t] = st2;
                        }
                        st2.update(this.evidence, targetMax, queryOptions.getTerminalTime());
                    }
                }
            }
            // The iteration cap grows with network size: 5 nodes give 100 passes, 30 nodes give
            // 300.
            int maxIterations = Math.max(100, this.network.getNodes().size() * 10);
            boolean converged = false;
            int iterated = 0;
            for (int iteration = 0; iteration < maxIterations; ++iteration) {
                // propagateMessages starts its running maximum at zero, so a network with no
                // messages reports 0 and converges after one pass.
                final Double maxDifference = this.propagateMessages(queryOptions, targetMax);
                ++iterated;
                if (maxDifference != null && maxDifference <= tolerance) {
                    converged = true;
                    break;
                }
            }
            // The pass count is recorded before the convergence check, so a LoopyBeliefQueryOutput
            // shows how many passes ran even when ConvergenceException follows.
            final LoopyBeliefQueryOutput lqo = queryOutput instanceof LoopyBeliefQueryOutput ? ((LoopyBeliefQueryOutput)queryOutput) : null;
            if (lqo != null) {
                lqo.setIterations(iterated);
            }
            if (!converged) {
                throw new ConvergenceException();
            }
            // Beliefs are read only after convergence, from the messages committed by the final
            // pass.
            this.propagateDistributions(distributions, queryOptions);
            // Each replaced query distribution is filled from its propagated replacement together
            // with the evidence.
            for (final Map.Entry<Distribution, Distribution> me : originalDistributions.entrySet()) {
                InferenceHelper.copyEvidenceIntoDistribution(me.getKey(), me.getValue(), this.evidence);
            }
            runComparisonQueries(queryOptions);
        }
        finally {
            // The pools are cleared even when a query throws, whether from validation or from
            // ConvergenceException.
            this.distributionPool.clear();
            this.marginalPool.clear();
            this.productPool.clear();
            this.quotientPool.clear();
        }
    }

    /**
     * The comparison runner is created on first use and reused; it is given the base evidence, not
     * the current evidence.
     */
    private void runComparisonQueries(QueryOptions queryOptions) throws InconsistentEvidenceException {
        if (this.auxInference == null) {
            this.auxInference = new ComparisonQueryRunner(this.network, new LoopyBeliefInferenceFactory());
        }
        this.auxInference.runComparisonQueries(this.queryDistributions, queryOptions, this.baseEvidence);
    }

    /**
     * Each distribution is answered from one slice: the leading node's slice distribution is
     * multiplied by every incoming and every outgoing message, then marginalized onto the query
     * variables and normalized. One DistributionContexts holder carries the running product
     * between the multiplyInto calls.
     */
    private void propagateDistributions(final List<Distribution> distributions, final QueryOptions loopyBeliefQueryOptions) throws InconsistentEvidenceException {
        DistributionContexts cr = null;
        for (int i = 0; i < distributions.size(); ++i) {
            final Distribution d = distributions.get(i);
            // An empty query has no node to read a belief from, so it is rejected.
            if (d.getSortedVariables().size() == 0) {
                throw new IllegalStateException();
            }
            final PairHolder<Node, Integer> nodeAndTime = new PairHolder<Node, Integer>();
            this.findLeadingNode(d, nodeAndTime);
            final Node leadingNode = nodeAndTime.first;
            final Integer nodeTime = nodeAndTime.second;
            // Non-temporal nodes have a null time and read slot 0.
            final NodeSliceState nestate = this.nodeBeliefs[leadingNode.getIndex()][(nodeTime == null) ? 0 : nodeTime];
            final Distribution[] tbls = nestate.incomingTable;
            Distribution result = nestate.sliceDistribution;
            List<VariableContext> contexts = null;
            if (cr == null) {
                cr = new DistributionContexts();
            }
            for (int rr = 0; rr < tbls.length; ++rr) {
                cr.distribution = result;
                cr.contexts = contexts;
                multiplyInto(tbls[rr], loopyBeliefQueryOptions.getPropagation(), cr);
                result = cr.distribution;
                contexts = cr.contexts;
            }
            final Distribution[] tbls2 = nestate.outgoingTable;
            for (int rr2 = 0; rr2 < tbls2.length; ++rr2) {
                cr.distribution = result;
                cr.contexts = contexts;
                multiplyInto(tbls2[rr2], loopyBeliefQueryOptions.getPropagation(), cr);
                result = cr.distribution;
                contexts = cr.contexts;
            }
            d.marginalize(result, loopyBeliefQueryOptions.getPropagation());
            InferenceHelper.normalizeTable(d.getTable(), loopyBeliefQueryOptions);
        }
    }

    /**
     * Picks the node whose slice belief can answer the whole query and writes it and its time to
     * nodeAndTime in the finally block, so the caller gets them even on the early single-variable
     * return. Within one node the latest non-null time is kept; a different node takes over if it
     * has a later time, or otherwise if it lies later in topological order. For A and B both at
     * time 1, with A before B, B leads at time 1, and A then needs a link into B with offset 0.
     */
    private void findLeadingNode(final Distribution d, final PairHolder<Node, Integer> nodeAndTime) {
        Node leadingNode = null;
        Integer nodeTime = null;
        try {
            if (d.getSortedVariables().size() == 1) {
                final VariableContext x = d.getSortedVariables().get(0);
                final Node n = x.getVariable().getNode();
                nodeTime = x.getTime();
                leadingNode = n;
                return;
            }
            nodeTime = null;
            leadingNode = null;
            for (int i = 0; i < d.getSortedVariables().size(); ++i) {
                final VariableContext x2 = d.getSortedVariables().get(i);
                final Node n2 = x2.getVariable().getNode();
                if (leadingNode == null) {
                    leadingNode = n2;
                    nodeTime = x2.getTime();
                }
                else if (leadingNode == n2) {
                    if (x2.getTime() == null) {
                        continue;
                    }
                    if (nodeTime == null) {
                        nodeTime = x2.getTime();
                    }
                    else {
                        if (x2.getTime() <= nodeTime) {
                            continue;
                        }
                        nodeTime = x2.getTime();
                    }
                }
                else if (x2.getTime() != null && (nodeTime == null || x2.getTime() > nodeTime)) {
                    leadingNode = n2;
                    nodeTime = x2.getTime();
                }
                else {
                    if (this.topologicalIndex[n2.getIndex()] <= this.topologicalIndex[leadingNode.getIndex()]) {
                        continue;
                    }
                    leadingNode = n2;
                    nodeTime = x2.getTime();
                }
            }
            // every other variable must belong to a parent of the leading node
            for (int j = 0; j < d.getSortedVariables().size(); ++j) {
                final VariableContext x3 = d.getSortedVariables().get(j);
                final Node n2 = x3.getVariable().getNode();
                // A variable needs a link unless it belongs to the leading node at the leading
                // time, and untimed variables use offset 0; for example, leading node B at time 2
                // and a variable of A at time 1 require a link from A to B with temporal order 1,
                // and B itself at time 1 requires a self link of order 1.
                if (n2 != leadingNode || ((x3.getTime() != null) ? !x3.getTime().equals(nodeTime) : (nodeTime != null))) {
                    final int diff = (x3.getTime() != null) ? (nodeTime - x3.getTime()) : 0;
                    if (leadingNode.getNetwork().getLinks().find(n2, leadingNode, diff) == null) {
                        throw new UnsupportedOperationException("This algorithm does not support joint queries that span multiple node distributions.");
                    }
                }
            }
        }
        finally {
            nodeAndTime.first = leadingNode;
            nodeAndTime.second = nodeTime;
        }
    }

    /**
     * Runs one synchronous pass. For every node and slice it reads only the live incoming and
     * outgoing tables and writes new messages into neighbours' backup arrays: parents'
     * outgoingBackup and children's incomingBackup. The final loop then copies every backup into
     * the live tables and returns the largest change, so each pass works only from the previous
     * pass's messages. A non-temporal node is visited once per time step but always through slot
     * 0.
     */
    private Double propagateMessages(final QueryOptions loopyBeliefQueryOptions, final int maxTime) {
        final int n = this.network.getNodes().size();
        DistributionContexts cr = null;
        for (int j = 0; j < n; ++j) {
            final Node current = this.network.getNodes().get(j);
            for (int t = 0; t <= maxTime; ++t) {
                final NodeSliceState state = this.nodeBeliefs[j][(current.getTemporalType() == TemporalType.TEMPORAL) ? t : 0];
                final Distribution[] outgoingMessages = state.outgoingTable;
                final Distribution[] incomingMessages = state.incomingTable;
                // Messages toward parents: the slice distribution times every message from
                // children, then, for each parent, times the messages from all other parents,
                // marginalized onto that parent's slot.
                if (current.getLinksIn().size() > 0) {
                    Distribution result = state.sliceDistribution;
                    List<VariableContext> contexts = null;
                    if (cr == null) {
                        cr = new DistributionContexts();
                    }
                    for (int rr = 0; rr < outgoingMessages.length; ++rr) {
                        cr.distribution = result;
                        cr.contexts = contexts;
                        multiplyInto(outgoingMessages[rr], loopyBeliefQueryOptions.getPropagation(), cr);
                        result = cr.distribution;
                        contexts = cr.contexts;
                    }
                    // incomingTable is read in the same order as getLinksIn(), so entry r is the
                    // message on the r-th parent link.
                    for (int r = 0; r < incomingMessages.length; ++r) {
                        final Link l = current.getLinksIn().get(r);
                        final Node parent = l.getFrom();
                        Integer parentTime = null;
                        // A terminal node reads temporal parents at the terminal time; otherwise a
                        // temporal parent is read at t minus the link's temporal order, so t=2
                        // over an order-1 link uses parent slice 1, and t=0 gives -1 and the link
                        // is skipped.
                        if (current.getTemporalType() == TemporalType.TERMINAL) {
                            if (parent.getTemporalType() == TemporalType.TEMPORAL) {
                                parentTime = loopyBeliefQueryOptions.getTerminalTime();
                            }
                        }
                        else {
                            parentTime = ((parent.getTemporalType() == TemporalType.TEMPORAL) ? Integer.valueOf(t - l.getTemporalOrder()) : null);
                        }
                        if (parentTime != null && parentTime < 0) {
                            continue;
                        }
                        // Initial parents send to a temporal child only at slice 0.
                        if (parent.getTemporalType() == TemporalType.INITIAL && current.getTemporalType() == TemporalType.TEMPORAL && t != 0) {
                            continue;
                        }
                        Distribution distribution = result;
                        // multiplyInto can multiply in place, so with several parents each one
                        // starts from a copy and the shared product keeps only the child messages;
                        // with a single parent the loop below multiplies nothing more.
                        if (current.getLinksIn().size() > 1) {
                            distribution = distribution.copy();
                        }
                        final DistributionContexts cr2 = new DistributionContexts();
                        for (int rr2 = 0; rr2 < incomingMessages.length; ++rr2) {
                            if (r != rr2) {
                                cr2.distribution = distribution;
                                cr2.contexts = contexts;
                                multiplyInto(incomingMessages[rr2], loopyBeliefQueryOptions.getPropagation(), cr2);
                                distribution = cr2.distribution;
                                contexts = cr2.contexts;
                            }
                        }
                        // The message goes to the parent slice's outgoing slot keyed by this child
                        // and link order; an empty backup slot is first seeded with a copy of the
                        // live message so marginalize has a target over the right variables.
                        final NodeSliceState pn = this.nodeBeliefs[parent.getIndex()][(parentTime == null) ? 0 : parentTime];
                        final NodeSliceState.NodeTimeKey pnt = new NodeSliceState.NodeTimeKey(current, l.getTemporalOrder());
                        int pntIndex = pn.outgoingIndex.get(pnt);
                        if (pn.outgoingBackup[pntIndex] == null) {
                            final Distribution d = pn.outgoingTable[pntIndex];
                            pn.outgoingBackup[pntIndex] = d.copy();
                        }
                        final Distribution pnd = pn.outgoingBackup[pntIndex];
                        final CLGaussian cld = (distribution instanceof CLGaussian) ? ((CLGaussian)distribution) : null;
                        // A conditional Gaussian that still has continuous tail variables is
                        // stored whole instead of being marginalized.
                        if (cld != null && cld.getSortedContinuousTail().size() > 0) {
                            pn.outgoingBackup[pntIndex] = distribution;
                        }
                        else {
                            pnd.marginalize(distribution, loopyBeliefQueryOptions.getPropagation());
                        }
                        // Read-only messages are left unnormalized.
                        if (pnd.isReadOnly()) {
                            continue;
                        }
                        final PairHolder<Double, Double> sumRange = new PairHolder<Double, Double>();
                        InferenceHelper.normalizeDistribution(pnd, sumRange);
                    }
                }
                // Messages toward children: the slice distribution times every parent message
                // forms sliceVariables, which for each child is then multiplied by the messages
                // from all other children.
                if (current.getLinksOut().size() > 0) {
                    Distribution result2 = state.sliceDistribution;
                    List<VariableContext> contexts2 = null;
                    if (cr == null) {
                        cr = new DistributionContexts();
                    }
                    for (int rr3 = 0; rr3 < incomingMessages.length; ++rr3) {
                        final Link l2 = current.getLinksIn().get(rr3);
                        cr.distribution = result2;
                        cr.contexts = contexts2;
                        multiplyInto(incomingMessages[rr3], loopyBeliefQueryOptions.getPropagation(), cr);
                        result2 = cr.distribution;
                        contexts2 = cr.contexts;
                    }
                    // Nodes with parents marginalize the product into sliceVariables; nodes
                    // without parents make sliceVariables refer to the product object itself.
                    if (current.getLinksIn().size() > 0) {
                        state.sliceVariables.marginalize(result2, loopyBeliefQueryOptions.getPropagation());
                    }
                    else {
                        state.sliceVariables = result2;
                    }
                    for (int r4 = 0; r4 < outgoingMessages.length; ++r4) {
                        final Link l3 = current.getLinksOut().get(r4);
                        final Node child = l3.getTo();
                        // A temporal child is reached at t plus the link's order and only if that
                        // slice is unrolled, so t=4 over an order-1 link with maxTime 4 is
                        // skipped; non-temporal children always receive the message, in slot 0.
                        final Integer childTime = (child.getTemporalType() != TemporalType.TEMPORAL) ? null : Integer.valueOf(t + l3.getTemporalOrder());
                        if (childTime == null || childTime <= maxTime) {
                            Distribution distribution2 = state.sliceVariables;
                            // sliceVariables is shared by every child and multiplyInto may change
                            // its input in place, so several children each work on a copy.
                            if (current.getLinksOut().size() > 1) {
                                distribution2 = distribution2.copy();
                            }
                            final DistributionContexts cr2 = new DistributionContexts();
                            for (int rr4 = 0; rr4 < outgoingMessages.length; ++rr4) {
                                if (r4 != rr4) {
                                    cr2.distribution = distribution2;
                                    cr2.contexts = contexts2;
                                    multiplyInto(outgoingMessages[rr4], loopyBeliefQueryOptions.getPropagation(), cr2);
                                    distribution2 = cr2.distribution;
                                    contexts2 = cr2.contexts;
                                }
                            }
                            if (!distribution2.isReadOnly()) {
                                final PairHolder<Double, Double> sumRange2 = new PairHolder<Double, Double>();
                                InferenceHelper.normalizeTableRange(distribution2.getTable(), sumRange2);
                            }
                            final NodeSliceState cn = this.nodeBeliefs[child.getIndex()][(childTime == null) ? 0 : childTime];
                            final NodeSliceState.NodeTimeKey cnt = new NodeSliceState.NodeTimeKey(current, l3.getTemporalOrder());
                            final int cntIndex = cn.incomingIndex.get(cnt);
                            // The child slice's incoming slot for this parent and link order takes
                            // the message object directly; the commit loop below copies it into
                            // the live table.
                            cn.incomingBackup[cntIndex] = distribution2;
                        }
                    }
                }
            }
        }
        // commit the new messages and track the largest change
        Double totalChange = Double.valueOf(0.0);
        // Each live message is replaced by a copy of its backup, so live and backup never share an
        // object, which maxChange requires on the next pass.
        for (int k = 0; k < n; ++k) {
            for (int l4 = 0; l4 <= maxTime; ++l4) {
                final NodeSliceState slice = this.nodeBeliefs[k][l4];
                final Distribution[] list = slice.outgoingTable;
                final Distribution[] backup = slice.outgoingBackup;
                for (int index = 0; index < list.length; ++index) {
                    final Distribution a = list[index];
                    // Empty live slots are neither compared nor filled.
                    if (a != null) {
                        totalChange = maxChange(a, backup[index], 0.0, totalChange);
                        list[index] = backup[index].copy();
                    }
                }
                final Distribution[] list2 = slice.incomingTable;
                final Distribution[] backup2 = slice.incomingBackup;
                for (int index2 = 0; index2 < list2.length; ++index2) {
                    final Distribution a2 = list2[index2];
                    if (a2 != null) {
                        totalChange = maxChange(a2, backup2[index2], 0.0, totalChange);
                        list2[index2] = backup2[index2].copy();
                    }
                }
                // Non-temporal nodes have only slot 0, so the time loop stops after it; temporal
                // nodes have at least maxTime + 1 slots after query's resizing.
                if (slice.getNode().getTemporalType() != TemporalType.TEMPORAL) {
                    break;
                }
            }
        }
        return totalChange;
    }

    /**
     * Multiplies tble into cr.distribution, in place when the product is writable and tble is a
     * plain Table, otherwise by building a new product. Heads of conditional Gaussians with
     * continuous tails are gathered in cr.contexts and summed out once the product has no
     * continuous tail left. A null tble leaves the product unchanged, and the finally block writes
     * the product and contexts back even if a step throws.
     */
    private static void multiplyInto(final Distribution tble, final PropagationMethod propagationMethod, final DistributionContexts cr) {
        Distribution result = cr.distribution;
        List<VariableContext> contexts = cr.contexts;
        try {
            if (tble != null) {
                if (!result.isReadOnly() && tble instanceof Table) {
                    result.getTable().multiplyInPlace(tble.getTable());
                }
                else {
                    result = result.multiply(tble);
                }
                final CLGaussian rg = (result instanceof CLGaussian) ? ((CLGaussian)result) : null;
                final CLGaussian cld = (tble instanceof CLGaussian) ? ((CLGaussian)tble) : null;
                if (cld != null && cld.getSortedContinuousTail().size() > 0) {
                    if (contexts == null) {
                        contexts = new ArrayList<VariableContext>();
                    }
                    contexts.addAll(cld.getSortedContinuousHead());
                }
                if (rg != null && rg.getSortedContinuousTail().size() == 0 && contexts != null && contexts.size() > 0) {
                    result = marginalizeGaussian(rg, contexts, propagationMethod);
                }
                final PairHolder<Double, Double> sumRange = new PairHolder<Double, Double>();
                // The product's table is renormalized after every factor rather than once at the
                // end.
                InferenceHelper.normalizeTableRange(result.getTable(), sumRange);
            }
        }
        finally {
            cr.distribution = result;
            cr.contexts = contexts;
        }
    }

    /**
     * Builds a CLGaussian over the original's variables minus any whose variable appears in
     * contexts, matched by variable identity regardless of time, and marginalizes the original
     * onto it.
     */
    private static Distribution marginalizeGaussian(final CLGaussian original, final List<VariableContext> contexts, final PropagationMethod propagationMethod) {
        final List<VariableContext> remainingContext = new ArrayList<VariableContext>();
        for (int i = 0; i < original.getSortedVariables().size(); ++i) {
            final VariableContext c = original.getSortedVariables().get(i);
            boolean keep = true;
            for (final VariableContext removed : contexts) {
                if (removed.getVariable() == c.getVariable()) {
                    keep = false;
                    break;
                }
            }
            if (keep) {
                remainingContext.add(c);
            }
        }
        final CLGaussian next = new CLGaussian(remainingContext);
        next.marginalize(original, propagationMethod);
        return next;
    }

    /**
     * Folds one message's difference into the running maximum: a running 0.02 and a difference of
     * 0.05 give 0.05. b must be non-null and a distinct object from a, only a zero tolerance is
     * accepted, and a null a returns totalChange unchanged.
     */
    private static Double maxChange(final Distribution a, final Distribution b, final double tolerance, Double totalChange) {
        if (b == null) {
            throw new IllegalStateException();
        }
        if (a != null && a == b) {
            throw new IllegalStateException();
        }
        if (tolerance != 0.0) {
            throw new UnsupportedOperationException();
        }
        if (a != null) {
            final double thisChange = InferenceHelper.maxDifference(a, b);
            if (totalChange != null) {
                totalChange = Math.max(totalChange, thisChange);
            }
            else {
                totalChange = thisChange;
            }
        }
        return totalChange;
    }
}
