/*
 * Draws one joint sample at a time from a Network into an Evidence the caller supplies. Nodes are
 * visited in topological order, split into initial, contemporal, temporal and terminal groups, and
 * a log weight is built up for every value that optional fixed evidence forces instead of drawing
 * it. Discrete variables are drawn from their tables after those tables are restricted by values
 * already in the sample. Continuous heads of a CLGaussian are drawn through a cached Cholesky
 * factor of the row that the discrete states select. A SampleAccumulator records the evidence
 * values and weights set before the first random draw of a sample and replays them on later calls.
 * A monitor on the network makes takeSample throw once the network has changed.
 */
package com.selreto.data.sampling;

import com.selreto.CLGaussian;
import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InconsistentEvidenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Draws pseudo random samples using a Network.
 * 
 */
public final class DataSampler
{

    private Network network;
    /**
     * Fixed evidence, held as a DefaultEvidence built from the caller's data, or null when there
     * is none; its hard values are imposed on every sample and weighted rather than drawn.
     */
    private Evidence evidence;
    /**
     * Records evidence values and log weights only while open; it closes at the first random draw,
     * and once closed takeSample replays it at the start of each sample. It stays null until fixed
     * data is given.
     */
    private SampleAccumulator sampleLog;
    private StateIndexLookup tableCache;

    /**
     * Nodes sampled once at time offset zero, in topological order.
     */
    private Node[] contemporalNodes;

    /**
     * Nodes sampled once per time slice, from the start index up to the sequence length.
     */
    private Node[] temporalNodes;

    /**
     * Initial nodes are sampled at offset zero before the contemporal ones; terminal nodes are
     * sampled once at the last time slice.
     */
    private Node[] initialNodes;
    private Node[] terminalNodes;
    private ModificationMonitor modificationMonitor = new ModificationMonitor();
    /**
     * Caches Cholesky factors keyed by node, time offset and Gaussian row; setFixedData replaces
     * it with a new instance.
     */
    private SamplingUtil samplingState;

    /**
     * Single-row Gaussians cut from a multi-row CLGaussian, keyed first by the parent distribution
     * and then by row index.
     */
    private Map<CLGaussian,Map<Integer,CLGaussian>> gaussianRows = new HashMap<CLGaussian,Map<Integer,CLGaussian>>();

    /**
     * Row lookup helpers, built once per table, used to map sampled discrete states to a Gaussian
     * row.
     */
    private Map<Table,TableAccessor> tableAccessors = new HashMap<Table,TableAccessor>();

    /**
     * Number of samples requested, passed to SamplingUtil.checkExpressLimit before each sample.
     */
    private int sampleCount;

    /** Create a new DataSampler for the specified Network
     * 
     * @param network The Network to sample.
     * 
     */
    public DataSampler(Network network)
    {
        // With no fixed data, sampleLog and evidence stay null until setFixedData is called.
        this(network,null);
    }

    /** Create a new DataSampler for the specified Network and specify any fixed
     * data.  fixedData.network must reference network and any columns are
     * treated as fixed evidence.
     * 
     * @param network The Network to sample.
     * @param fixedData Fixed data
     */
    public DataSampler(Network network, Evidence fixedData)
    {
        if(network == null)
            throw new NullPointerException("network");
        this.network = network;
        // From here on, any change to the network flags the monitor, and takeSample refuses to
        // run.
        this.network.addMonitor(modificationMonitor);
        samplingState = new SamplingUtil(this.network.getNodes().size());
        if(fixedData != null)
        {
            // This is a reference comparison: the fixed data must be built on this very Network
            // instance.
            if(fixedData.getNetwork() != network)
                throw new IllegalArgumentException("fixed data corresponds to a different network");
            sampleLog = new SampleAccumulator(network);
            this.evidence = new DefaultEvidence(fixedData);
        }

        tableCache = null;

        // Topological order puts each parent before its children, so a node's parents already have
        // values in the sample when it is reached.
        Node[] sorted = TopologicalSort.sort(network);

        List<Node> contemporal = new ArrayList<Node>();
        List<Node> temporal = new ArrayList<Node>();
        List<Node> initial = new ArrayList<Node>();
        List<Node> terminal = new ArrayList<Node>();

        // Each group keeps the order of the full sort; a node whose temporal type is none of the
        // four cases joins no group.
        for(Node node : sorted)
        {
            switch(node.getTemporalType())
            {
            case CONTEMPORAL:
                contemporal.add(node);
                break;
            case TEMPORAL:
                temporal.add(node);
                break;
            case INITIAL:
                initial.add(node);
                break;
            case TERMINAL:
                terminal.add(node);
                break;
            }
        }

        this.contemporalNodes = contemporal.toArray(new Node[contemporal.size()]);
        this.temporalNodes = temporal.toArray(new Node[temporal.size()]);
        this.terminalNodes = terminal.toArray(new Node[terminal.size()]);
        this.initialNodes = initial.toArray(new Node[initial.size()]);
    }

    /** The Network being sampled
     */
    public final Network getNetwork()
    {
        return network;
    }

    /** Take a sample, stored in sampleData, using the random number
     * generator and options specified.
     * 
     * @throws InconsistentEvidenceException
     */
    public final void takeSample(Evidence sampleData, Random r, DataSamplingOptions options) throws InconsistentEvidenceException
    {
        // The node groups and caches are never rebuilt, so after a network change every call fails
        // here.
        if(modificationMonitor.isModified())
            throw new IllegalStateException("Network has been modified.  This instance can no longer be used.");
        SamplingUtil.checkExpressLimit(++sampleCount, 1);
        if(sampleData == null)
            throw new NullPointerException("sampleData");
        if(r == null)
            throw new NullPointerException("random");
        if(options == null)
            throw new NullPointerException("options");
        // A network of only initial and contemporal nodes may leave the sequence length null,
        // which then counts as zero.
        if((this.temporalNodes.length > 0 || this.terminalNodes.length > 0) && options.getSequenceLength() == null)
            throw new IllegalArgumentException("Sequence length must be specified for networks with temporal or terminal nodes.");
        double logWeight = 0d;
        // clear is expected to reset the weight to 1, since the final log weight is set on top of
        // it; this is checked rather than assumed.
        sampleData.clear();
        if(sampleData.getWeight() != 1.0)
            throw new IllegalStateException("Weight was not reset to 1");
        int startIndex = 0;

        // Once the log has closed, its recorded values and weight are applied to the sample
        // directly, and temporal sampling starts from the index it holds instead of 0.
        if(this.sampleLog != null && sampleLog.getIsClosed())
        {
            logWeight += sampleLog.applyTo(sampleData);
            Integer index = this.sampleLog.getIndex();
            if(index != null)
                startIndex = this.sampleLog.getIndex();
        }

        // Groups run in a fixed order: initial and then contemporal nodes at offset zero, temporal
        // nodes for each slice, and terminal nodes at the last slice. Each call adds the log
        // weight of the fixed evidence met in its group.
        if(initialNodes.length > 0)
            logWeight += sampleNodes(sampleData, this.evidence, this.sampleLog, null, gaussianRows, tableAccessors, initialNodes, 0, samplingState, r);
        if(contemporalNodes.length > 0)
            logWeight += sampleNodes(sampleData, this.evidence, this.sampleLog, null, gaussianRows, tableAccessors, contemporalNodes, 0, samplingState, r);
        int sequenceLength = 0;
        if(options.getSequenceLength() != null)
        {
            SamplingUtil.checkExpressLimit(options.getSequenceLength(), 2);
            sequenceLength = options.getSequenceLength();

        }
        // Example: with a sequence length of 3 and a start index of 0, temporal nodes are sampled
        // at offsets 0, 1 and 2.
        for(int i = startIndex; i < sequenceLength; i++)
        {
            logWeight += sampleNodes(sampleData, this.evidence, this.sampleLog, null, gaussianRows, tableAccessors, temporalNodes, i, samplingState, r);
        }
        if(this.terminalNodes.length > 0)
        {
            // This can only trip on a length of zero, because a null length was already rejected
            // above for networks with terminal nodes.
            if(sequenceLength <= 0)
                throw new IllegalArgumentException("Sampling of terminal nodes requires a sequence length of at least one.");
            // Terminal nodes are sampled at sequenceLength - 1, e.g. offset 2 for a length of 3.
            logWeight += sampleNodes(sampleData, this.evidence, this.sampleLog, null, gaussianRows, tableAccessors, terminalNodes, sequenceLength - 1, samplingState, r);
        }
        // The weight is set before values are removed as missing, so it covers the complete
        // sample.
        sampleData.setLogWeight(logWeight);

        double missingDataProbability = options.getMissingDataProbability();
        if(options.getMissingDataProbabilityMin() != null)
        {
            // Example: a minimum of 0.1 and a maximum of 0.3 give a range of 0.2, and a draw of
            // 0.5 yields a probability of 0.2 for this sample.
            if(options.getMissingDataProbabilityMin() > options.getMissingDataProbability())
                throw new IllegalArgumentException("The minimum missing data probability cannot be greater than the maximum");
            double range = options.getMissingDataProbability() - options.getMissingDataProbabilityMin();
            missingDataProbability = options.getMissingDataProbabilityMin() + r.nextDouble() * range;
        }

        // Each value is dropped independently, once per slice from 0 to sequenceLength - 1 for
        // temporal variables and once for all others, and excluded variables are never dropped. A
        // probability of 0 skips the loop and draws no further random numbers.
        if(missingDataProbability > 0)
        {
            for(int i = 0; i < this.network.getVariables().size(); i++)
            {
                Variable v = this.network.getVariables().get(i);
                if(!options.getMissingDataExclusions().contains(v))
                {
                    if(v.getNode().getTemporalType() == TemporalType.TEMPORAL)
                    {
                        for(int j = 0; j < sequenceLength; j++)
                        {
                            if(r.nextDouble() < missingDataProbability)
                                sampleData.set(v, null, j);
                        }
                    }
                    else
                    {
                        if(r.nextDouble() < missingDataProbability)
                            sampleData.set(v, null);
                    }
                }
            }
        }
    }

    /**
     * Replaces the fixed evidence, and a null value removes it. The Cholesky cache and the sample
     * log are both recreated, so a sample log exists after this call even without fixed data. An
     * existing evidence object is reused through copy.
     */
    public final void setFixedData(Evidence value)
    {
        this.samplingState = new SamplingUtil(this.network.getNodes().size());
        this.sampleLog = new SampleAccumulator(this.network);
        if(value == null)
        {
            this.evidence = null;
        }
        else
        {
            if(this.evidence == null)
                this.evidence = new DefaultEvidence(value);
            else
                this.evidence.copy(value);
        }
    }

    /**
     * Conditions a one-row Gaussian on the hard values in fn for the variables in variableList,
     * visiting them from last to first. A head value goes through SamplingUtil.normalizeHead,
     * whose log weight is summed into ref_logWeight and also recorded while the log is open. A
     * tail value is substituted through instantiate and adds no weight. When en is given,
     * variables it already holds are skipped, and each value used is copied into en.
     */
    private static CLGaussian instantiateGaussian(CLGaussian gaussian, Evidence fn, Evidence en, SampleAccumulator sampleLog, int timeOffset, VariableContextCollection variableList, ValueHolder<Double> ref_logWeight)
    {
        // Only single-row Gaussians are accepted; sampleNodes cuts out one row first with
        // getRowGaussian.
        if(gaussian.getTable().size() != 1)
            throw new IllegalStateException();
        int count = variableList.size();
        ref_logWeight.value = 0d;
        for(int i = count - 1; i >= 0; i--)
        {
            VariableContext vc = variableList.get(i);
            Variable v = vc.getVariable();
            Integer t = vc.getTime();
            Integer time = t;
            // A null time marks a non-temporal context and stays null; otherwise a relative time
            // of 1 at offset 4 is looked up at 5.
            if(time != null)
                time = time + timeOffset;
            EvidenceType evidenceType = fn.getEvidenceType(v, time);
            if(isHardEvidence(evidenceType))
            {
                if(en == null || en.get(v, time) == null)
                {
                    double state = fn.get(v, time);
                    if(vc.getHeadTail() == HeadTail.HEAD)
                    {
                        Pair<Double,Double> d = new Pair<Double,Double>();
                        // normalizeHead and instantiate receive the relative time t, not the
                        // absolute time used for the evidence lookup.
                        gaussian = SamplingUtil.normalizeHead(gaussian, d, v, t, state);
                        double logWeight = d.second;
                        ref_logWeight.value = ref_logWeight.value + logWeight;
                        if(sampleLog != null && !sampleLog.getIsClosed())
                        {
                            sampleLog.setEvidence(v, time, state);
                            sampleLog.addWeight(logWeight);
                        }
                    }
                    else
                    {
                        gaussian = gaussian.instantiate(v, state, t);
                    }
                    if(en != null)
                        en.set(v, state, time);
                }
            }
        }
        return gaussian;

    }


    /**
     * Only HARD and NONE are accepted; soft and temporal evidence types, and any type not listed,
     * raise an exception.
     */
    private static boolean isHardEvidence(EvidenceType evidenceType)
    {
        switch(evidenceType)
        {
        case HARD:
            return true;
        case SOFT:
            throw new UnsupportedOperationException("Data sampling does not currently support soft/virtual evidence.");
        case NONE:
            return false;
        case TEMPORAL:
            throw new IllegalStateException("Temporal evidence type unexpected.");
        }
        throw new UnsupportedOperationException("Evidence type not recognized.");
    }

    /**
     * Samples each node of a group at the given time offset. evidence is the sample being built
     * and en holds the fixed evidence. Noisy nodes go through sampleNoisyNode; all other nodes
     * first sample their discrete variables via sampleTableRow, and a CLGaussian node then draws
     * its continuous heads for the row those states select. Returns the summed log weight of the
     * fixed values imposed.
     */
    private static double sampleNodes(Evidence evidence, Evidence en, SampleAccumulator sampleLog, StateIndexLookup tableCache, Map<CLGaussian,Map<Integer,CLGaussian>> gaussianRows, Map<Table,TableAccessor> tableAccessors, Node[] nodes, int timeOffset, SamplingUtil state, Random r) throws InconsistentEvidenceException
    {
        double totalLogWeight;
        totalLogWeight = 0d;
        for(int i = 0; i < nodes.length; i++)
        {
            Node node = nodes[i];
            if(node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                totalLogWeight += sampleNoisyNode(evidence, en, sampleLog, tableCache, timeOffset, r, node);
            }
            else
            {
                Distribution distribution = node.getDistributions().findForTime(timeOffset);
                // A null result means no distribution applies to this node at this offset.
                if(distribution == null)
                    throw new IllegalStateException(String.format("One or more distributions are not specified for node [%s]",node.getName()));
                CLGaussian gaussian = (distribution instanceof CLGaussian) ? (CLGaussian)distribution : null;

                Pair<Integer,Double> rowResult = new Pair<Integer,Double>();
                // A row index is requested only for a Gaussian node, where it picks the Gaussian
                // row.
                sampleTableRow(distribution.getTable(), evidence, en, sampleLog, tableCache, tableAccessors, timeOffset, r, gaussian != null, rowResult);
                Integer row = rowResult.first;
                totalLogWeight += rowResult.second;
                if(gaussian != null)
                {
                    // A multi-row Gaussian is reduced to the row that matches the sampled discrete
                    // states; the result is cached in gaussianRows.
                    if(gaussian.getTable().size() != 1)
                        gaussian = getRowGaussian(row,gaussian,gaussianRows);

                    ValueHolder<Double> ref_logWeight = new ValueHolder<Double>();

                    // Continuous parents (tails) are replaced by their values in the sample; if
                    // any tail is left unset, fixZeroVarianceHeads throws further down.
                    gaussian = instantiateGaussian(gaussian, evidence, null, sampleLog, timeOffset, gaussian.getSortedContinuousTail(), ref_logWeight);

                    // With a closed log, the head values it replayed are already in the sample, so
                    // the Gaussian is conditioned on them, but the weight of this step is not
                    // added to the total.
                    if(sampleLog != null && sampleLog.getIsClosed())
                    {
                        ValueHolder<Double> ref_logWeight2 = new ValueHolder<Double>();
                        gaussian = instantiateGaussian(gaussian, evidence, null, sampleLog, timeOffset, gaussian.getSortedContinuousHead(), ref_logWeight2);
                    }

                    // The arguments are swapped here: en is the source and the sample is the
                    // target, so fixed heads are conditioned on, their log weight is added, and
                    // their values are copied into the sample.
                    if(en != null && en.size() > 0)
                    {
                        ValueHolder<Double> ref_logWeight2 = new ValueHolder<Double>();
                        gaussian = instantiateGaussian(gaussian, en, evidence, sampleLog, timeOffset, gaussian.getSortedContinuousHead(), ref_logWeight2);
                        totalLogWeight += ref_logWeight2.value;
                    }

                    // Only heads that are still unset are drawn; if none remain, the node is done
                    // without a random draw.
                    if(gaussian.getSortedContinuousHead().size() > 0)
                    {
                        // The first random draw closes the log at this offset, which ends the part
                        // a later sample can replay.
                        if(sampleLog != null && !sampleLog.getIsClosed())
                            sampleLog.close(timeOffset);
                        int instantiatedVarianceCount = 0;
                        // A zero-variance head is set to its mean and then conditioned away; left
                        // in place, it would make the covariance not positive definite and the
                        // decomposition below would fail.
                        instantiatedVarianceCount += fixZeroVarianceHeads(gaussian, 0, evidence, timeOffset);

                        if(instantiatedVarianceCount > 0)
                        {
                            ValueHolder<Double> ref_logWeight2 = new ValueHolder<Double>();
                            gaussian = instantiateGaussian(gaussian, evidence, null, sampleLog, timeOffset, gaussian.getSortedContinuousHead(), ref_logWeight2);
                        }

                        ValueHolder<double[][]> ref_l = new ValueHolder<double[][]>();
                        // The Cholesky factor is cached per node, time offset and row: the first
                        // sample computes it and later samples reuse it.
                        boolean isCached = state.tryGetCached(node, timeOffset, row, ref_l);

                        //now do the actual decomposition
                        double[][] l = ref_l.value;

                        if(!isCached)
                        {
                            ValueHolder<Boolean> ref_symmetricPositiveDefinite = new ValueHolder<Boolean>();
                            l = SamplingUtil.choleskyDecompose(gaussian, 0, ref_symmetricPositiveDefinite);
                            if(!ref_symmetricPositiveDefinite.value)
                                throw new IllegalStateException(String.format("Invalid Gaussian distribution row [%s].  The covariance matrix is not Symmetric Positive-Definite (SPD).",row));
                            state.store(node, timeOffset, row, l);
                        }


                        //now we have our decomposition, we can sample
                        if(!SamplingUtil.sampleGaussian(gaussian, 0, l, evidence, timeOffset, r))
                            throw new InconsistentEvidenceException();
                    }
                }
            }
        }
        return totalLogWeight;
    }

    /**
     * Samples a node whose distributions are merged by the noisy-max rule; only NOISY_OR_MAX is
     * supported. Each distribution's table is first restricted by values already in the sample,
     * and the tables are folded together one at a time. Fixed evidence then restricts the result
     * as a leaf and provides the returned log weight.
     */
    private static double sampleNoisyNode(Evidence evidence, Evidence en, SampleAccumulator sampleLog, StateIndexLookup tableCache, int timeOffset, Random r, Node node) throws InconsistentEvidenceException
    {
        double logWeight;
        logWeight = 0;
        NoisyType noisyType = node.getDistributionOptions().getNoisyType();

        if(noisyType != NoisyType.NOISY_OR_MAX)
        {
            throw new UnsupportedOperationException();
        }

        Table table = null;
        Table networkTable = null;
        double[] tmp = null;
        // The first table is taken as it is and each later one is combined into it; tmp takes its
        // size from the first table, and every later table is indexed up to that size.
        for(Map.Entry<NodeDistributionKey,Distribution> entry : node.getDistributions().entrySet())
        {
            Distribution distribution = entry.getValue();
            if(distribution == null)
                throw new IllegalStateException(String.format("Null distribution detected for node [%s]",node.getName()));
            ValueHolder<Double> ref_logWeight = new ValueHolder<Double>();
            Table table2 = restrictTable(distribution.getTable(), evidence, null, timeOffset, sampleLog, tableCache, false, ref_logWeight);

            if(table == null)
            {
                table = table2;
                networkTable = distribution.getTable();
            }
            else
            {
                // tmp is allocated once and then zeroed for each later distribution.
                if(tmp == null)
                {
                    tmp = new double[table.size()];
                }
                else
                {
                    for(int k = 0; k < tmp.length; k++)
                        tmp[k] = 0d;
                }

                // combine the distributions using the noisy max rule
                int mn = tmp.length;
                // The combined state is the larger of the two states. Example: [0.5, 0.3, 0.2]
                // with [0.6, 0.4, 0] gives tmp[0] = 0.3, tmp[1] = 0.2 + 0.18 + 0.12 = 0.5 and
                // tmp[2] = 0.12 + 0.08 = 0.2.
                for(int k = 0; k < mn; k++)
                {
                    double m = table.get(k);
                    for(int j = 0; j < mn; j++)
                    {
                        double m2 = table2.get(j);
                        tmp[
                            (noisyType == NoisyType.NOISY_OR_MAX) ? Math.max(k, j) : Math.min(k, j)
                            ]
                        += m * m2;
                    }
                }
                // The combined result is written in place, so a read-only table, or the network's
                // own table when no evidence restricted it, is copied first.
                if(table.isReadOnly() || table == networkTable)
                    table = table.copy().getTable();
                table.copyFrom(tmp);
            }


        }

        // The fixed evidence restricts the combined table as a leaf, so the log weight is the log
        // of the probability mass it keeps.
        if(en != null && en.size() > 0 && table.size() > 0)
        {
            ValueHolder<Double> ref_logWeight = new ValueHolder<Double>();
            table = restrictTable(table, en, evidence, timeOffset, sampleLog, null, true, ref_logWeight);
            logWeight = ref_logWeight.value;
        }

        // A one-entry table leaves nothing to draw, and a zero entry means the fixed values have
        // probability zero at this node.
        if(table.size() == 1)
        {
            if(table.get(0) == 0d)
                throw new InconsistentEvidenceException();
        }
        else
        {
            // Only a table restricted by non-empty fixed evidence and without an owner is
            // renormalized, and a false result from normalize counts as inconsistent evidence.
            if(en != null && en.size() > 0 && table.getOwner() == null)
            {
                if(!table.normalize())
                    throw new InconsistentEvidenceException();
            }
            int index = SamplingUtil.sampleState(table, r);

            assignTableStates(table, evidence, sampleLog, timeOffset, index);
        }
        return logWeight;
    }

    /**
     * Returns a one-row CLGaussian that holds row `row` of parent; it is built once and then
     * cached. A one-row parent is returned unchanged for row 0, and any other row throws.
     */
    private static CLGaussian getRowGaussian(int row, CLGaussian parent, Map<CLGaussian,Map<Integer,CLGaussian>> gaussianRows)
    {
        if(parent.getTable().size() == 1)
        {
            if(row == 0)
                return parent;
            throw new IllegalStateException();
        }
        Map<Integer,CLGaussian> subLookup;
        subLookup = gaussianRows.get(parent);
        if(subLookup != null)
        {
            CLGaussian c2;
            if((c2 = subLookup.get(row)) != null)
                return c2;
        }
        else
        {
            subLookup = new HashMap<Integer,CLGaussian>();
            gaussianRows.put(parent, subLookup);
        }

        // Only the continuous variables are kept, because choosing the row already settles the
        // discrete ones.
        List<VariableContext> vc = new ArrayList<VariableContext>();
        for(VariableContext v : parent.getSortedVariables())
            if(v.getVariable().getValueType() == VariableValueType.CONTINUOUS)
                vc.add(v);
        CLGaussian gaussian = new CLGaussian(vc);
        // The single discrete entry is set to 1, so the copy acts as a plain Gaussian over the
        // continuous variables.
        gaussian.getTable().set(0, 1d);

        int headCount = parent.getSortedContinuousHead().size();
        int tailCount = parent.getSortedContinuousTail().size();

        for(int i = 0; i < headCount; i++)
        {
            gaussian.setMean(0, i, parent.getMean(row, i));

            // Only the lower triangle is copied, j <= i, e.g. (0,0), (1,0) and (1,1) for two
            // heads.
            for(int j = 0; j <= i; j++)
            {
                gaussian.setCovariance(0, i, j, parent.getCovariance(row, i, j));
            }

            for(int j = 0; j < tailCount; j++)
            {
                gaussian.setWeight(0, i, j, parent.getWeight(row, i, j));
            }
        }

        subLookup.put(row, gaussian);
        return gaussian;
    }

    /**
     * Sets each zero-variance head to its mean in the sample at its absolute time and returns how
     * many were set. All tails must already be instantiated, or it throws.
     */
    private static int fixZeroVarianceHeads(CLGaussian distribution, int instantiation, Evidence evidence, int timeOffset)
    {
        if(distribution.getSortedContinuousTail().size() > 0)
            throw new IllegalStateException("Invalid when tail variables exist");

        int instantiatedVarianceCount = 0;
        for(int i = 0; i < distribution.getSortedContinuousHead().size(); i++)
        {
            if(distribution.getVariance(0, i) == 0)
            {
                VariableContext vc = distribution.getSortedContinuousHead().get(i);
                Integer time = vc.getTime();
                if(time != null)
                    time = time + timeOffset;
                evidence.set(distribution.getSortedContinuousHead().get(i).getVariable(), distribution.getMean(0, i), time);
                instantiatedVarianceCount++;
            }
        }
        return instantiatedVarianceCount;
    }

    /**
     * Samples the discrete variables of table2 that are still unset, writes them into evidence,
     * and returns the fixed-evidence log weight in out.second. When needRow is true, out.first
     * receives the row of table2 that matches the now complete states; otherwise it stays null.
     */
    private static void sampleTableRow(Table table2, Evidence evidence, Evidence en, SampleAccumulator sampleLog, StateIndexLookup tableCache, Map<Table,TableAccessor> tableAccessors, int timeOffset, Random r, boolean needRow, Pair<Integer,Double> out) throws InconsistentEvidenceException
    {
        out.first = null;
        // A table with no variables has only row 0 and nothing to sample.
        if(table2.getSortedVariables().size() == 0)
        {
            if(needRow)
                out.first = 0;
            out.second = 0.0;
            return;
        }
        out.second = 0.0;

        Table table;

        if(evidence != null)
        {
            ValueHolder<Double> ref_logWeight = new ValueHolder<Double>();
            // Values already in the sample are restricted out first, and they add no weight.
            table = restrictTable(table2, evidence, null, timeOffset, null, tableCache, false, ref_logWeight);
        }
        else
        {
            table = table2;
        }
        ValueHolder<Double> ref_logWeight = new ValueHolder<Double>();
        // The fixed evidence is then restricted out as a leaf: its values are copied into the
        // sample, and the probability they keep becomes the log weight.
        table = restrictTable(table, en, evidence, timeOffset, sampleLog, null, true, ref_logWeight);
        double weight = ref_logWeight.value;
        out.second = out.second + weight;

        // The variables still free after both restrictions are drawn jointly, as one index into
        // the table.
        if(table.getSortedVariables().size() > 0)
        {
            if(en != null && en.size() > 0 && table.getOwner() == null)
            {
                if(!table.normalize())
                    throw new InconsistentEvidenceException();
            }
            int index = SamplingUtil.sampleState(table, r);
            assignTableStates(table, evidence, sampleLog, timeOffset, index);
        }

        if(needRow)
        {
            // Every variable of table2 must now have a state, whether sampled, fixed or set
            // earlier; a missing one throws.
            int[] states = new int[table2.getSortedVariables().size()];
            for(int i = 0; i < states.length; i++)
            {
                VariableContext vc = table2.getSortedVariables().get(i);
                Integer time = vc.getTime();
                if(time != null)
                    time = time + timeOffset;
                Integer state = evidence.getState(vc.getVariable(), time);
                if(state == null)
                    throw new IllegalStateException();
                states[i] = state;
            }
            TableAccessor wa;
            wa = tableAccessors.get(table2);
            if(wa == null)
            {
                // The accessor is built once per table and reused across samples.
                wa = new TableAccessor(table2, table2.getSortedVariables());
                tableAccessors.put(table2, wa);
            }
            out.first = wa.getRow(states);
        }
    }



    /**
     * Writes the states encoded by a flat table index into the sample. With one variable the index
     * is the state itself; with several, a TableAccessor splits it into one state per variable.
     */
    static void assignTableStates(Table table, Evidence evidence, SampleAccumulator sampleLog, int timeOffset, int index)
    {
        if(table.getSortedVariables().size() == 0)
            return;
        if(table.getSortedVariables().size() == 1)
        {
            assignVariableState(table.getSortedVariables().get(0), evidence, sampleLog, timeOffset, index);
        }
        else
        {
            int[] states = new int[table.getSortedVariables().size()];
            TableAccessor wa = new TableAccessor(table, table.getSortedVariables());
            wa.getStates(index, states);
            for(int i = 0; i < states.length; i++)
                assignVariableState(table.getSortedVariables().get(i), evidence, sampleLog, timeOffset, states[i]);
        }
    }

    /**
     * Stores one state at its absolute time and closes the sample log if it is still open, since
     * every call follows a random draw.
     */
    private static void assignVariableState(VariableContext vc, Evidence evidence, SampleAccumulator sampleLog, int timeOffset, int state)
    {
        Integer time = vc.getTime();
        if(time != null)
            time = time + timeOffset;

        evidence.setState(vc.getVariable(), state, time);
        if(sampleLog != null && !sampleLog.getIsClosed())
            sampleLog.close(timeOffset);
    }

    /**
     * Returns table restricted by the hard values in evidence, or table itself when evidence is
     * null or empty or sets none of its variables. Variables already set in en stay free, and each
     * value used is copied into en. As a leaf, the values are logged and the weight is the log of
     * the restricted sum over the original sum; otherwise the weight stays 0 and a row cache may
     * supply the result.
     */
    static Table restrictTable(Table table, Evidence evidence, Evidence en, int timeOffset, SampleAccumulator sampleLog, StateIndexLookup tableCache, boolean asLeaf, ValueHolder<Double> ref_logWeight)
    {
        ref_logWeight.value = 0d;
        if(evidence == null || evidence.size() == 0)
            return table;
        Integer[] indices = null;
        int mn = table.getSortedVariables().size();
        for(int i = 0; i < mn; i++)
        {
            VariableContext vc = table.getSortedVariables().get(i);
            Variable v = vc.getVariable();
            Integer time = vc.getTime();
            if(time != null)
                time = time + timeOffset;
            EvidenceType evidenceType = evidence.getEvidenceType(v, time);
            if(isHardEvidence(evidenceType))
            {
                if(en == null || en.get(v, time) == null)
                {
                    Integer state = evidence.getState(v, time);
                    if(indices == null)
                        indices = new Integer[mn];

                    indices[i] = state;
                    if(asLeaf && sampleLog != null && !sampleLog.getIsClosed())
                    {
                        sampleLog.setEvidence(v, time, state == null ? null : (double) state);
                    }
                    if(en != null)
                        en.setState(v, state, time);
                }
            }
        }
        if(indices != null)
        {
            Table table2 = null;
            int index = -1;

            // The row cache is consulted only for non-leaf restriction.
            if(!asLeaf && tableCache != null)
            {
                Pair<Table,Integer> lookupResult = new Pair<Table,Integer>();
                tableCache.tryLookup(table, indices, lookupResult);
                table2 = lookupResult.first;
                index = lookupResult.second;
            }

            if(table2 == null)
            {
                table2 = table.instantiate(indices);

                if(!asLeaf && tableCache != null)
                {
                    // cache the instantiated table by its row index
                    if(table.getOwner() == null)
                        throw new UnsupportedOperationException();
                    // A newly instantiated table is stored under its source table and the index
                    // the lookup reported; a source table with no owner is rejected just above.
                    Map<Table,Map<Integer,Table>> rowCache = tableCache.rowCache;
                    Map<Integer,Table> rows = rowCache.get(table);
                    if(rows == null)
                    {
                        rows = new HashMap<Integer,Table>();
                        rowCache.put(table, rows);
                    }
                    rows.put(index, table2);
                }
            }

            if(asLeaf)
            {
                // Example: a table summing to 1 that is restricted to entries summing to 0.25
                // gives log 0.25 - log 1, about -1.39.
                ref_logWeight.value = Math.log(table2.sum()) - Math.log(table.sum());
                if(sampleLog != null && !sampleLog.getIsClosed())
                    sampleLog.addWeight(ref_logWeight.value);
            }
            table = table2;
        }

        return table;
    }

    /**
     * Records whether the network has been modified since the sampler was created.
     */
    static final class ModificationMonitor implements NetworkMonitor
    {
        /**
         * Every callback sets this flag and nothing clears it, so a single change disables the
         * sampler for good.
         */
        private boolean modified = false;

        public final boolean isModified()
        {
            return modified;
        }

        @Override
        public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete)
        {
            modified = true;
        }

        @Override
        public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete)
        {
            modified = true;
        }

        @Override
        public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete)
        {
            modified = true;
        }

        @Override
        public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete)
        {
            modified = true;
        }

        @Override
        public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution)
        {
            modified = true;
        }

        @Override
        public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType)
        {
            modified = true;
        }

        @Override
        public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder)
        {
            modified = true;
        }
    }

}
