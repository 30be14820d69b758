/*
 * Builds a tree of message nodes one sample at a time by combining each sample's cluster
 * distributions with the messages of its descendant samples, and adds up the log-likelihood of the
 * evidence as it normalizes. Each emitSample call appends exactly one message to nodeMessages.
 * Later samples refer to earlier ones by their position in that list, so a sample must be emitted
 * after all of its descendants. A tail sample with ancestors passes up a new message marginalized
 * onto the ancestors' tail contexts. Otherwise it passes up its own combined node, which the
 * parent sample wraps when it picks it up.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeVariableCollection;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BeliefPropagationPass implements SampleListener {

    private Network network;
    /**
     * Reused scratch list holding one sample's factors; its count is reset at the start of every
     * emitSample.
     */
    private DistributionList distributionBuffer = new DistributionList(10);
    private Evidence evidence;
    /**
     * The message each emitted sample passes up, in emission order; the descendant indices of
     * later samples index into this list.
     */
    private List<MessageNode> nodeMessages = new ArrayList<MessageNode>(10);
    /**
     * Reused scratch list of tail contexts, refilled by collectTailContexts.
     */
    private VariableContextList contextBuffer = new VariableContextList(10);
    private MessagePassing result = new MessagePassing();

    /**
     * Sum of the log normalizers from every sample so far; it is only ever added to in this class.
     */
    private double logLikelihood = 0;
    /**
     * Per-cluster state shared with the caller and indexed through nodeToIndex; a DELAYED cluster
     * is switched to YES once it has been released through the callback.
     */
    private ProcessState[] nodeStates;
    /**
     * Maps a node index from InferenceHelper.nodeIndex to a cluster index into nodeStates.
     */
    private Map<Integer, Integer> nodeToIndex;
    private PropagationMethod propagationMethod;
    private FactorCache messageCache;
    private UnaryFunction<Integer, Distribution> distributions;
    private PairConsumer<Integer,PairHolder<Node,Integer>> nodeIndexMap;

    public BeliefPropagationPass(
            Network network,
            UnaryFunction<Integer, Distribution> distributions,
            PairConsumer<Integer,PairHolder<Node,Integer>> nodeIndexMap,
            Evidence evidence,
            ProcessState[] processingState,
            FactorCache messageCache,
            Map<Integer, Integer> clusterToIndex,
            PropagationMethod propagationMethod) {

        this.network = network;
        this.distributions = distributions;
        this.nodeIndexMap = nodeIndexMap;
        this.evidence = evidence;
        this.nodeStates = processingState;
        this.nodeToIndex = clusterToIndex;
        this.messageCache = messageCache;
        this.propagationMethod = propagationMethod;
    }

    public final MessagePassing getResult() { return result; }
    public final double getLogLikelihood() { return logLikelihood; }

    /**
     * Combines the sample's cluster distributions with its descendants' messages into a new root
     * node, applies and normalizes evidence, and records the message to pass upward. isTail
     * decides whether that message is marginalized onto the ancestor contexts, and clusterCallback
     * receives each delayed cluster that this sample releases.
     */
    @Override
    public final void emitSample(NodeSets sample, boolean isTail, ItemCallback<Integer> clusterCallback) {

        MessageNode newParent = new MessageNode();
        // Marked unsupported so that a later parent sample wraps this node in a marginalizing
        // message instead of attaching it directly.
        newParent.unsupported = true;
        result.roots.add(newParent);

        MessageNode messageResult = newParent;

        boolean needsPlainMultiply = false;

        distributionBuffer.count = 0;
        for (int clustersIndex = 0; clustersIndex < sample.getClusterIndices().size(); clustersIndex++) {
            int clusterIndex = sample.getClusterIndices().get(clustersIndex);
            Distribution d = distributions.apply(clusterIndex);
            distributionBuffer.add(d);

            // A distribution whose variables outnumber its table's variables is not a plain table,
            // so the buffer must then be combined with Distribution.multiply rather than by
            // merging tables.
            if (d.getSortedVariables().size() != d.getTable().getSortedVariables().size()) {
                needsPlainMultiply = true;
            }
        }

        newParent.children = new MessageNode[sample.getDescendantIndices().size()];

        for (int childIndex = 0; childIndex < sample.getDescendantIndices().size(); childIndex++) {

            MessageNode child = nodeMessages.get(sample.getDescendantIndices().get(childIndex));

            // A message may have only one parent, so a second claim means two samples list the
            // same descendant.
            if (child.parent != null) {
                throw new IllegalStateException("Unexpected error");
            }

            // An unsupported child is a sample's own node, so a message marginalized onto the
            // child's own variables is placed between it and this node. isTable is true when the
            // child's distribution has no variables beyond its table.
            if (child.unsupported) {

                VariableContext[] contexts = new VariableContext[child.distribution.getSortedVariables().size()];
                child.distribution.getSortedVariables().toArray(contexts);

                MessageNode link = createMessage(evidence, contexts,  contexts.length,
                        child.distribution.getSortedVariables().size() ==
                        child.distribution.getTable().getSortedVariables().size(), child, propagationMethod);

                result.allNodes.add(link);

                newParent.children[childIndex] = link;
                child = link;
            } else {
                newParent.children[childIndex] = child;
                child.parent = newParent;
            }

            distributionBuffer.add(child.distribution);
            if (child.distribution.getSortedVariables().size() != child.distribution.getTable().getSortedVariables().size()) {
                needsPlainMultiply = true;
            }
        }

        // A single factor is used as it is, with no copy or multiply.
        if (distributionBuffer.count == 1) {
            newParent.distribution = distributionBuffer.items[0];
        }
        else {
            // Left-to-right product in which the first factor seeds the result; for example,
            // factors A, B and C give (A*B)*C.
            if (needsPlainMultiply)
            {
                for (int i = 0; i < distributionBuffer.count; i++)
                {
                    Distribution d = distributionBuffer.items[i];
                    if (newParent.distribution == null)
                    {
                        newParent.distribution = d;
                    }
                    else
                    {
                        newParent.distribution = newParent.distribution.multiply(d);
                    }
                }
            }
            else
            {
                // After mergeFactors the buffer can hold null entries, which both branches below
                // skip; the returned count decides between the two branches.
                int factorCount = InferenceHelper.mergeFactors(distributionBuffer.items, distributionBuffer.count, false);

                if (factorCount <= 1)
                {
                    // we may have entirely removed the factors

                    for (int i = 0; i < distributionBuffer.count; i++)
                    {
                        Distribution d = distributionBuffer.items[i];
                        if (d != null)
                        {
                            newParent.distribution = d;
                            break;
                        }
                    }
                }
                else
                {

                    ValueHolder<Boolean> allDiscrete = new ValueHolder<Boolean>();
                    // The product table spans the tail contexts of the sample's child nodes, and
                    // each non-null factor's table is multiplied into it.
                    collectTailContexts(sample.getChildIndices(), contextBuffer, allDiscrete);

                    newParent.distribution = new Table(contextBuffer.contexts, contextBuffer.count);

                    boolean first = true;

                    for (int i = 0; i < distributionBuffer.count; i++)
                    {
                        Distribution d = distributionBuffer.items[i];

                        if (d != null) {
                            newParent.distribution.getTable().multiplyInPlace(d.getTable(), first);
                            first = false;
                        }

                    }
                }
            }
        }

        CLGaussian cl = newParent.distribution instanceof CLGaussian ? (CLGaussian)newParent.distribution : null;

        // This path is taken only by a CLGaussian that has continuous head variables, no
        // continuous tail and some evidence. The evidence is then applied directly to it and its
        // log-likelihood is added.
        if (cl != null && evidence.size() > 0 && cl.getSortedContinuousTail().size() == 0 &&
                cl.getSortedContinuousHead().size() > 0)
        {
            // release delayed clusters connected to the continuous head variables of this clique
            VariableContextCollection head = cl.getSortedContinuousHead();
            for (int contextIndex = 0, contextCount = head.size() ; contextIndex < contextCount ; contextIndex++)
            {
                VariableContext context = head.get(contextIndex);

                Variable variable = context.getVariable();
                Integer time = context.getTime();

                Node connectedNode = variable.getNode();

                int nodeIndex = InferenceHelper.nodeIndex(connectedNode, time, network.getNodes().size());
                // nodeToIndex must contain the index of every head node, because the Integer
                // result is unboxed.
                int clusterIndex = nodeToIndex.get(nodeIndex);

                // Switching the state to YES means a cluster reaches clusterCallback at most once,
                // even when several heads share it.
                if (nodeStates[clusterIndex] == ProcessState.DELAYED)
                {
                    clusterCallback.accept(clusterIndex);
                    nodeStates[clusterIndex] = ProcessState.YES;
                }
            }

            ValueHolder<Double> logLikelihoodHolder = new ValueHolder<Double>();

            Distribution logDist = InferenceHelper.applyEvidence(cl, evidence, logLikelihoodHolder);

            double logLikelihoodValue = logLikelihoodHolder.value;
            logLikelihood += logLikelihoodValue;

            newParent.distribution = logDist; // use special case of immediate evidence
        }

        // With evidence present, every combined node is normalized and its normalizer is added to
        // logLikelihood.
        if (evidence.size() > 0) {

            // The table counts as discrete only if none of its variables is a TAIL context.
            boolean isDiscrete = true;

            Table dt = newParent.distribution.getTable();

            for (int i = 0; i < dt.getSortedVariables().size(); i++)
            {
                VariableContext variable = dt.getSortedVariables().get(i);
                if (variable.getHeadTail() == HeadTail.TAIL)
                {
                    isDiscrete = false;
                    break;
                }
            }

            if (isDiscrete) {

                // A single entry equal to 1 already sums to 1, so computing the sum is skipped.
                if (dt.size() == 1 && dt.get(0) == 1) {
                    // already normalized
                }
                else
                {
                    double sum = dt.sum();

                    // For example, a sum of 0.25 adds log(0.25) ≈ -1.386 to logLikelihood before
                    // the table is scaled back to a sum of 1.
                    if (sum != 1)
                    {
                        // A read-only table is not normalized in place: the distribution is copied
                        // and dt is pointed at the copy's table.
                        if (dt.isReadOnly())
                        {
                            newParent.distribution = newParent.distribution.copy();
                            dt = newParent.distribution.getTable();
                        }

                        logLikelihood += Math.log(sum);
                        dt.normalize();
                    }
                }
            }
            else {

                // The same copy-before-write rule as in the discrete branch applies here.
                if (dt.isReadOnly()) {
                    newParent.distribution = newParent.distribution.copy();
                    dt = newParent.distribution.getTable();
                }

                PairHolder<Double,Double> evidenceData = new PairHolder<Double,Double>();
                // The second value of the pair is the log normalizer; the first value is unused
                // here.
                InferenceHelper.normalizeDistribution(dt, evidenceData);
                double logNormalizer = evidenceData.second;

                logLikelihood += logNormalizer;
            }
        }

        // That message, not newParent, is what a later parent sample finds in nodeMessages.
        if (isTail && sample.getAncestorIndices().size() > 0)
        {
            ValueHolder<Boolean> allDiscrete = new ValueHolder<Boolean>();
            collectTailContexts(sample.getAncestorIndices(), contextBuffer, allDiscrete);

            MessageNode link = createMessage(evidence, contextBuffer.contexts, contextBuffer.count, allDiscrete.value, newParent, propagationMethod);

            result.leaves.add(link);
            messageResult = link;
        }

        nodeMessages.add(messageResult);
    }

    /**
     * Makes a message whose only child is t and whose distribution is t's distribution
     * marginalized onto the given contexts. When isTable is false, only contexts that t also has
     * are kept, each with t's HeadTail, giving a Table if all are discrete and a CLGaussian
     * otherwise. The message is locked after marginalizing.
     */
    private static MessageNode createMessage(Evidence evidence, VariableContext[] contexts, int count, boolean isTable, MessageNode t, PropagationMethod propagationMethod) {

        MessageNode message = new MessageNode();
        message.unsupported = false;
        message.children = new MessageNode[] { t };
        t.parent = message;

        if (!isTable) {
            ValueHolder<Boolean> allDiscrete = new ValueHolder<Boolean>();
            Distribution tDist = t.distribution;

            List<VariableContext> matching = new ArrayList<VariableContext>(count);
            allDiscrete.value = true;

            for(int j = 0; j < count; ++j) {
                VariableContext vc = contexts[j];
                int index;
                if((index = tDist.getSortedVariables().indexOf(vc, true)) >= 0) {
                    if(vc.getVariable().getValueType() != VariableValueType.DISCRETE) {
                        allDiscrete.value = false;
                    }

                    HeadTail headTail;
                    // When t lists the variable with a different HeadTail, a new context carrying
                    // t's HeadTail replaces the given one.
                    if((headTail = tDist.getSortedVariables().get(index).getHeadTail()) == vc.getHeadTail()) {
                        matching.add(vc);
                    } else {
                        matching.add(new VariableContext(vc.getVariable(), vc.getTime(), headTail));
                    }
                }
            }

            message.distribution = allDiscrete.value? new Table(matching): new CLGaussian(matching);
        } else {
            message.distribution = new Table(contexts, count);
        }

        // t ends up fixed only when its distribution is replaced by the CLGaussian quotient below.
        t.fixed = false;
        message.distribution.marginalize(t.distribution, propagationMethod);

        message.distribution.setLocked(true);

        if (t.distribution instanceof CLGaussian) {
            // t keeps its distribution divided by the message; when the quotient is again a
            // CLGaussian, evidence on its continuous tail is instantiated into it.
            Distribution result = t.distribution.divide(message.distribution);
            CLGaussian gResult = result instanceof CLGaussian ? (CLGaussian)result : null;

            if (gResult != null) {
                result = applyEvidence(gResult, evidence);
            }

            t.distribution = result;
            t.fixed = true;
        }

        return message;
    }

    /**
     * Returns c unchanged when it has no continuous tail or when none of its tail variables has
     * evidence. Otherwise it fills an array over all of c's sorted variables at the observed tail
     * positions, leaving the rest null, and instantiates c with it. For example, variables [x, y,
     * z] with tail y observed at 2.5 give [null, 2.5, null].
     */
    private static Distribution applyEvidence(CLGaussian c, Evidence evidence) {
        if (c.getSortedContinuousTail().size() == 0) {
            return c;
        } else {
            Double[] evidenceValues = null;
            VariableContextCollection contexts;

            for(int contextIndex = 0, contextCount = (contexts = c.getSortedContinuousTail()).size(); contextIndex < contextCount; ++contextIndex) {
                VariableContext context = contexts.get(contextIndex);
                Double value = evidence.get(context.getVariable(), context.getTime());

                if (value != null) {
                    if (evidenceValues == null) {
                        // The array is allocated at the first observed value, so a null array
                        // afterwards means no evidence was found.
                        evidenceValues = new Double[c.getSortedVariables().size()];
                    }

                    evidenceValues[c.getSortedVariables().indexOf(context, true)] = value;
                }
            }

            return evidenceValues == null ? c : c.instantiate(evidenceValues);
        }
    }

    /**
     * This listener accepts samples only; a count event always throws.
     */
    @Override
    public final void emitCount(int numberOfSamplesWithParams) {
        throw new UnsupportedOperationException();
    }

    /**
     * Refills contexts from empty with a TAIL context for each node's variables. allDiscrete ends
     * true only if every collected variable is discrete. A single-variable node adds its variable
     * directly. A multi-variable node adds only the variables found in its cached cluster at that
     * time.
     */
    private void collectTailContexts(IntList nodes, VariableContextList contexts, ValueHolder<Boolean> allDiscrete) {

        allDiscrete.value = true;
        contexts.count = 0;

        int nodeCount = nodes.size();

        for (int index = 0 ; index < nodeCount ; index++)
        {
            int nodeIndex = nodes.get(index);

            // A fresh holder for each node, which nodeIndexMap fills with the node and its time;
            // the time may be null.
            PairHolder<Node,Integer> item = new PairHolder<Node,Integer>();

            nodeIndexMap.accept(nodeIndex, item);
            Node node = item.first;
            Integer time = item.second;

            if (node.getVariables().size() == 1)
            {
                Variable variable = node.getVariables().get(0);
                if (variable.getValueType() != VariableValueType.DISCRETE)
                {
                    allDiscrete.value = false;
                }
                contexts.add(new VariableContext(variable, time, HeadTail.TAIL));
            }
            else
            {
                NodeVariableCollection variables = node.getVariables();
                int varCount = variables.size();

                // Flattened cache index. For example, with 5 network nodes, node index 2 at time 3
                // gives 2 + 3*5 = 17; with a null time it is just the node index.
                int entryIndex = time == null ? node.getIndex() : node.getIndex() + time * network.getNodes().size();

                VariableContextCollection clusterContexts;

                // A time of 0 or null reads the entries array, and later times read
                // temporalEntries.
                if (time != null && 0 != time)
                {
                    clusterContexts = messageCache.temporalEntries.get(entryIndex).distribution.getSortedVariables();
                }
                else
                {
                    clusterContexts = messageCache.entries[entryIndex].distribution.getSortedVariables();
                }


                for (int varIndex = 0; varIndex < varCount; varIndex++)
                {
                    Variable variable = variables.get(varIndex);

                    // Variables absent from the cached cluster at that time are skipped.
                    if (clusterContexts.contains(variable, time))
                    {
                        if (variable.getValueType() != VariableValueType.DISCRETE)
                        {
                            allDiscrete.value = false;
                        }
                        contexts.add(new VariableContext(variable, time, HeadTail.TAIL));
                    }
                }
            }
        }
    }
}
