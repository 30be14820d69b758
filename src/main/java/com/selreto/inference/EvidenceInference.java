/*
 * Turns a stream of sampled node sets into normalized factors and a running log-likelihood.
 * emitCount records model distributions directly. Each emitSample call gathers the cluster
 * distributions and the earlier results of its descendants, and addFactor sorts them into discrete
 * tables and conditional linear gaussians. These are multiplied (combineTables for tables only,
 * propagateGaussian otherwise), optionally marginalized onto ancestor or parent contexts, and
 * normalized, with the log partition value added to logLikelihood. Each result is appended to
 * distributionsByNode, where later samples consume it by index as a descendant factor, and
 * collectDistributions reports the model distributions and the results still held.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.NetworkNodeCollection;
import com.selreto.Node;
import com.selreto.NodeVariableCollection;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * Combines the distributions of sampled nodes and accumulates the log-likelihood.
 */
final class EvidenceInference implements SampleListener {

    /**
     * Supplies the node collection and the node count used to build node-time indices.
     */
    private Network network;

    /**
     * Supplies the cancellation check and the propagation setting used when marginalizing.
     */
    private QueryOptions queryOptions;

    // the original nodes collection
    private NetworkNodeCollection nodes;

    // the model local distributions
    private Distribution[] distributions;

    // distributions by node
    private DistributionList distributionsByNode = new DistributionList(10);

    // by node index, either a null (unused) entry or a list of branch distributions
    private ListArrayHolder branchDistributions = new ListArrayHolder(10);

    // the local distributions emitted by index
    private DistributionList localDistributions = new DistributionList(10);

    // a holder for marginal contexts
    private VariableContextList marginalContexts = new VariableContextList(10);

    // a holder for kept contexts
    private VariableContextList keptContexts = new VariableContextList(10);

    // the tables collected for multiplication
    private TableList tables = new TableList(10);

    // the gaussians collected for multiplication
    private CLGaussianList gaussians = new CLGaussianList(10);

    /**
     * Shared with the caller and written in place: a DELAYED entry becomes YES once its outcome
     * index has been reported.
     */
    private ProcessState[] nodeStates;

    // maps a node index to an outcome index
    private Map<Integer,Integer> nodeIndexMap;

    // the nodes
    private Node[] nodesOverride;

    // the time steps
    private Integer[] times;

    // the evidence
    private Evidence evidence;

    // distributions looked up by node index
    private FactorCache cliques;

    /**
     * Only ever increased by partition and evidence logs; nothing in this class resets it, so it
     * sums over every emitted sample.
     */
    private double logLikelihood =0.0;

    private boolean keepTail;

    public final double getLogLikelihood(){
        return logLikelihood;
    }

    /**
     * Stores its arguments as given, so the arrays and map are shared with the caller, and
     * nodeStates is later changed by propagateGaussian.
     */
    public EvidenceInference(Network network,
                              QueryOptions queryOptions,
                              Distribution[] distributions,
                              Node[] nodes,
                              Integer[] times,
                              int batchCount,
                              Evidence evidence,
                              FactorCache cliques,
                              Map<Integer,Integer> nodeIndexMap,
                              ProcessState[] nodeStates,
                              boolean keepTail){

        this.queryOptions = queryOptions;
        this.nodeStates = nodeStates;
        this.nodeIndexMap = nodeIndexMap;

        this.network = network;
        // Used in place of nodesOverride by collectContexts when no override array is given.
        this.nodes = network.getNodes();

        this.distributions =  distributions;
        this.nodesOverride = nodes;
        this.times = times;

        this.evidence = evidence;
        this.cliques = cliques;
        this.keepTail = keepTail;

    }

    /**
     * Reports local distributions first, then each distributionsByNode entry in order; a null
     * entry, as left by emitSample after consuming it, falls back to the branch list at the same
     * index when one exists.
     */
    public final void collectDistributions(ItemCallback<Distribution> callback){

        for(int i=0;i<this.localDistributions.count;i++){

            Distribution d = localDistributions.items[i];

            if(d!=null){
                callback.accept(d);
            }

        }

        for(int i=0;i<this.distributionsByNode.count;i++){

            Distribution d = distributionsByNode.items[i];

            if(d!=null){
                callback.accept(d);
            }else{
                // otherwise use the branch distributions, if any
                if(!(branchDistributions.lists.length<=i)){

                    DistributionListHolder branch = branchDistributions.lists[i];

                    if(branch!=null){

                        for(int j=0;j<branch.distributions.size();j++){
                            callback.accept(branch.distributions.get(j));
                        }

                    }

                }
            }
        }

    }

    /**
     * Collects tail contexts for the given nodes. The flag is cleared if any collected variable is not discrete.
     */
    private void collectContexts(IntList ancestors, VariableContextList contexts, ValueHolder<Boolean> allDiscrete){

        // Starts true and is only cleared, so an empty ancestor list reports all discrete.
        allDiscrete.value = true;
        // Reuses the list by resetting its count, so earlier contents are overwritten rather than
        // appended to.
        contexts.count =0;

        int count = ancestors.size();

        for(int i=0;i<count;i++){

            int nodeIndex = ancestors.get(i);

            // Uses the override array when given, otherwise the network's own nodes; both are
            // indexed by the same node index.
            Node node = nodesOverride ==null ? nodes.get(nodeIndex) : nodesOverride[nodeIndex];
            Integer time = times[nodeIndex];

            // A single-variable node always contributes its variable as a tail context, with no
            // cluster lookup.
            if(node.getVariables().size()==1){
                Variable variable = node.getVariables().get(0);
                if(variable.getValueType()!= VariableValueType.DISCRETE){
                    allDiscrete.value =false;
                }
                contexts.add(new VariableContext(variable, time, HeadTail.TAIL));
            }else{

                NodeVariableCollection variables = node.getVariables();

                int n = variables.size();

                // Combines node and time slice; for example node 2 at time 3 in a 5-node network
                // gives 2 + 3*5 = 17, while a null time uses the node index alone.
                int clusterIndex = time == null ? node.getIndex() : node.getIndex() + time.intValue() * network.getNodes().size();

                VariableContextCollection vcc;
                // Time 0 and static nodes read the entries array, other times the temporal map,
                // both keyed by the same combined index.
                if(time != null && time.intValue() != 0){
                    vcc = cliques.temporalEntries.get(clusterIndex).distribution.getSortedVariables();
                }else{
                    vcc = cliques.entries[clusterIndex].distribution.getSortedVariables();
                }

                for(int j=0;j<n;j++){

                    Variable variable = variables.get(j);

                    // Only variables present in that cluster's distribution at this time are kept,
                    // so a multi-variable node may contribute fewer contexts than it has
                    // variables.
                    if(vcc.contains(variable,time)){

                        if(variable.getValueType()!=VariableValueType.DISCRETE){
                            allDiscrete.value =false;
                        }

                        contexts.add(new VariableContext(variable,time,HeadTail.TAIL));

                    }

                }

            }

        }

    }


    @Override
    public final void emitCount(int index) {
        // Appends the model distribution unchanged; collectDistributions reports these before any
        // sample result.
        localDistributions.add(distributions[index]);
    }

    @Override
    public final void emitSample(NodeSets nodeSets, boolean marginalize, ItemCallback<Integer> callback) {

        // Runs before the try block, so a cancellation here happens before any working list is
        // filled.
        InferenceHelper.checkCancellation(queryOptions);

        try {

            // Resets the working lists by count before this sample's factors are collected.
            this.tables.count = 0;
            this.gaussians.size = 0;

            IntList clusters = nodeSets.getClusterIndices();

            for(int i=0,n=clusters.size();i< n;i++){

                int clusterIndex = clusters.get(i);
                // Cluster indices point into the model distributions, not into earlier results.
                Distribution clusterDistribution = distributions[clusterIndex];

                addFactor(clusterDistribution);

            }

            IntList descendants = nodeSets.getDescendantIndices();

            // set when a descendant contributes branch distributions instead of a single distribution
            ValueHolder<Boolean> hasBranchFactors = new ValueHolder();
            hasBranchFactors.value = false;

            for(int i=0,n=descendants.size();i<n;i++){

                int nodeIndex = descendants.get(i);

                // Descendant indices point into earlier results, in the order emitSample appended
                // them to distributionsByNode.
                Distribution subsequent = this.distributionsByNode.items[nodeIndex];

                // A null result means its branch list is used instead, so that list must be
                // present at the same index.
                if(subsequent == null){

                    hasBranchFactors.value = true;

                    DistributionListHolder branch = this.branchDistributions.lists[nodeIndex];

                    for(Distribution dd : branch.distributions){
                        addFactor(dd);
                    }

                    // Clearing the consumed list stops collectDistributions from reporting factors
                    // that are now inside this sample's product.
                    this.branchDistributions.lists[nodeIndex] = null;
                }else{
                    // Nulled for the same reason: once multiplied into this sample, the earlier
                    // result is no longer reported on its own.
                    this.distributionsByNode.items[nodeIndex] = null;
                    addFactor(subsequent);
                }

            }

            // With branch factors the kept scope is the union of all collected table contexts
            // rather than the child contexts.
            if(hasBranchFactors.value){

                // keep every distinct context of the collected tables

                keptContexts.count =0;

                HashSet<Integer> keptSet = new HashSet<Integer>();

                for(int i=0;i<tables.count;i++){

                    Table table = this.tables.tables[i];

                    if(table!=null){
                        for(int j=0;j<table.getSortedVariables().size();j++){

                            VariableContext x = table.getSortedVariables().get(j);
                            Variable v = x.getVariable();

                            // Keyed by InferenceHelper.variableIndex of the variable and its time;
                            // a context is kept only the first time its key is seen, in table
                            // order.
                            if(keptSet.add(InferenceHelper.variableIndex(v, x.getTime(), v.getNode().getNetwork().getVariables().size()))){
                                keptContexts.add(x);
                            }

                        }

                    }

                }

            }else{

                // Without branch factors the kept scope is the tail contexts of the child nodes.
                collectContexts(nodeSets.getChildIndices(), keptContexts, new ValueHolder<Boolean>());

            }

            if(marginalize){

                // The ancestors' tail contexts form the target scope, built only when
                // marginalizing.
                collectContexts(nodeSets.getAncestorIndices(), marginalContexts, new ValueHolder<Boolean>());

            }

            // Runs on the collected tables before they are combined, with the current count
            // bounding the array.
            InferenceHelper.mergeFactors(tables.tables, tables.count, false);

            // A sample with only tables takes the discrete path; any gaussian sends the whole
            // product through propagateGaussian.
            if( gaussians.size ==0)
            {
                Table table = combineTables();
                Table result = table;

                if (marginalize)
                {
                    Table other = new Table(marginalContexts.contexts, marginalContexts.count);
                    // Sums the combined table down to the ancestor contexts, using the query's
                    // propagation setting.
                    other.marginalize(table, queryOptions.getPropagation());

                    result = other;
                }

                PairHolder<Double, Double> pair = new PairHolder<Double, Double>();
                // Normalization returns the log of the partition value in the second slot, and
                // that value feeds the likelihood.
                InferenceHelper.normalizeDistribution(result, pair);
                double partitionLog = pair.second;
                logLikelihood+=partitionLog;
                // Appended at the next index, where a later sample may pick it up as a descendant.
                distributionsByNode.add(result);

            }
            else
            {
                propagateGaussian(nodeSets, marginalize, callback);
            }

        } finally {

            // reset the working sets to their default state

            marginalContexts.clear();
            keptContexts.clear();
            tables.clear();
            gaussians.clear();

        }

    }

    /**
     * Multiplies all gaussians, then folds the tables in, applies evidence to a tail-free gaussian
     * while reporting delayed outcomes, optionally marginalizes the parent nodes away, then
     * normalizes and appends the result as the discrete path does.
     */
    private void propagateGaussian(NodeSets nodeSets, boolean marginalize, ItemCallback<Integer> callback)
    {
        Distribution t = null;

        // multiply the gaussians first then the tables

        for(int i=0;i<gaussians.size;i++){

            Distribution d = gaussians.items[i];

            if(d!=null){

                if(t==null){
                    t = d;
                    // A read-only first factor is copied so the later in-place table products do
                    // not write into it.
                    if(d.isReadOnly()){
                        t = t.copy();
                    }
                }else{
                    t = t.multiply(d);
                }

            }

        }

        for(int i=0;i<tables.count;i++){

            Table table = tables.tables[i];

            if(table!=null){
                if(t==null){
                    t=table;
                }else{
                    VariableContextCollection existing = t.getTable().getSortedVariables();
                    VariableContextCollection subsequent = table.getSortedVariables();

                    // When the product already spans every context of the table it is multiplied
                    // in place; otherwise a new, wider product is built.
                    if(existing.containsAll(subsequent,true)){
                        t.getTable().multiplyInPlace(table,false);
                    }else{
                        t = t.multiply(table);
                    }
                }
            }

        }

        // This path runs only when a gaussian was collected, so t starts from one; the cast needs
        // the products above to stay CLGaussian.
        CLGaussian cl = (CLGaussian)t;

        // Evidence is applied here only when the gaussian has continuous head variables and no
        // continuous tail.
        if(evidence.size()>0 && cl.getSortedContinuousTail().size()==0 && cl.getSortedContinuousHead().size()>0){

            VariableContextCollection headContexts = cl.getSortedContinuousHead();

            int n = headContexts.size();

            for(int i=0;i<n;i++){

                VariableContext headContext = headContexts.get(i);

                Variable headVariable = headContext.getVariable();
                Integer tt = headContext.getTime();

                int nodeIndex = InferenceHelper.nodeIndex(headVariable.getNode(), tt, network.getNodes().size());

                // Every continuous head node must be in the map, since a missing key would unbox
                // null and throw.
                int outcomeIndex = this.nodeIndexMap.get(nodeIndex);

                ProcessState state = nodeStates[outcomeIndex];

                // a delayed node is reported once and then marked as processed
                if(state==ProcessState.DELAYED)
                {
                    callback.accept(outcomeIndex);
                    nodeStates[outcomeIndex] = ProcessState.YES;
                }

            }

            ValueHolder<Double> log = new ValueHolder<>();

            cl = (CLGaussian) InferenceHelper.applyEvidence(cl, evidence, log);

            this.logLikelihood+=log.value;

        }

        Distribution distribution = cl;

        if(marginalize){

            // Parents are read from nodesOverride directly, so that array must be set when a
            // gaussian is marginalized.
            int n = nodeSets.getParentIndices().size();

            HashSet<Integer> set = new HashSet<Integer>();

            for(int i=0;i<n;i++){

                int outcomeIndex = nodeSets.getParentIndices().get(i);

                Node parentNode = nodesOverride[outcomeIndex];
                Integer tt = this.times[outcomeIndex];

                set.add(InferenceHelper.nodeIndex(parentNode,tt,network.getNodes().size()));

            }

            // Parent nodes are dropped from the scope; if none of the gaussian's contexts belong
            // to a parent, the same object comes back and no marginalization is done.
            CLGaussian subset = marginalGaussian(set,cl,network);

            if(subset!=cl){
                subset.marginalize(cl,queryOptions.getPropagation());
            }

            distribution = subset;

            // Removing parents can leave a tail-free gaussian, so evidence is applied again, this
            // time even without head variables.
            if(evidence.size()>0 && subset.getSortedContinuousTail().size()==0){

                ValueHolder<Double> log = new ValueHolder<>();

                distribution = InferenceHelper.applyEvidence(subset, evidence, log);

                logLikelihood+= log.value;
            }

        }

        PairHolder<Double, Double> pair = new PairHolder<Double, Double>();

        InferenceHelper.normalizeDistribution(distribution, pair);

        double partitionLog = pair.second;

        this.logLikelihood+=partitionLog;

        distributionsByNode.add(distribution);
    }

    /**
     * Returns a gaussian over the contexts whose nodes are not in the set, or the given gaussian if none are excluded.
     */
    private static CLGaussian marginalGaussian(HashSet<Integer> set, CLGaussian gg, Network network){

        // Keeps table contexts, then continuous head contexts, whose node-time index is not in the
        // set.
        ArrayList<VariableContext> list = new ArrayList<VariableContext>();

        VariableContextCollection sortedVariables = gg.getTable().getSortedVariables();
        int n = sortedVariables.size();

        for (int i = 0; i < n; i++)
        {

            VariableContext context = sortedVariables.get(i);

            Variable v = context.getVariable();

            Integer tt = context.getTime();

            int nodeIndex = InferenceHelper.nodeIndex(v.getNode(), tt, network.getNodes().size());

            if (!set.contains(nodeIndex))
            {
                list.add(context);
            }

        }

        VariableContextCollection continuousHead = gg.getSortedContinuousHead();
        int headCount = continuousHead.size();

        for (int i = 0; i < headCount; i++)
        {

            VariableContext context = continuousHead.get(i);

            Variable v = context.getVariable();

            Integer tt = context.getTime();

            int nodeIndex = InferenceHelper.nodeIndex(v.getNode(), tt, network.getNodes().size());

            if (!set.contains(nodeIndex))
            {
                list.add(context);
            }

        }

        // Equality means nothing was dropped; for example 3 table and 2 head contexts with one
        // parent head gives 4, not 5, so a new gaussian is built.
        if(list.size()==headCount+n){
            // nothing excluded
            return gg;
        }

        // keep the tail
        list.addAll(gg.getSortedContinuousTail());
        // The continuous tail follows the filtered contexts and is kept whole.
        return new CLGaussian(list);

    }

    /**
     * Reuses a collected table that covers all kept contexts when there is one, and multiplies the remaining tables into it.
     */
    private Table combineTables()
    {
        Table table=null;
        int size = keptContexts.count;
        boolean first = true;

        // Matches by context count only: the first non-null table with as many variables as the
        // kept scope becomes the base.
        for(int i=0;i<tables.count;i++){

            Table t = tables.tables[i];

            if(t!=null){
                int itemCount = t.getSortedVariables().size();
                if(itemCount==size){
                    table= t;
                    // Removed from the array so the second loop does not multiply it into itself.
                    tables.tables[i] = null;
                    if(table.isReadOnly()){
                        // Read-only tables are copied before anything is multiplied into them in
                        // place.
                        table = t.copy().getTable();
                    }
                    // Cleared so multiplyInPlace is never called with true on a reused table.
                    first = false;
                    break;
                }
            }

        }

        if (table == null)
        {
            // With no match, a fresh table over the kept contexts is built, and only its first
            // multiply passes true.
            table = new Table(keptContexts.contexts, keptContexts.count);
        }

        for(int i=0;i<tables.count;i++){

            Table t = tables.tables[i];

            if(t!=null){

                table.multiplyInPlace(t, first);
                first = false;

            }

        }

        return table;
    }

    private void addFactor(Distribution factor){

        // Gaussians and tables go to separate arrays, which are multiplied in different orders
        // later.
        CLGaussian cl = (factor instanceof CLGaussian) ? (CLGaussian)factor : null;

        if (cl != null)
        {
            if (gaussians.size == gaussians.items.length)
            {
                CLGaussian[] current = gaussians.items;
                // Grows by doubling from a start of 4; for example a full array of 4 becomes 8
                // with the first 4 copied over.
                CLGaussian[] items = new CLGaussian[gaussians.size == 0 ? 4 : gaussians.size << 1];
                for (int i = 0; i < gaussians.size; i++)
                {
                    items[i] = current[i];
                }
                gaussians.items = items;
            }
            gaussians.items[gaussians.size] = cl;
            gaussians.size++;
            return;
        }

        // A non-gaussian factor contributes only its table.
        Table c2 = factor.getTable();

        if (this.tables.count == this.tables.tables.length)
        {
            Table[] current = this.tables.tables;
            // Same growth rule as the gaussian array: 4 when empty, otherwise double.
            Table[] items = new Table[this.tables.count == 0 ? 4 : this.tables.count << 1];
            for (int i = 0; i < this.tables.count; i++)
            {
                items[i] = current[i];
            }
            this.tables.tables = items;
        }
        this.tables.tables[this.tables.count] = c2;
        this.tables.count++;
    }

}
