/*
 * Holds sufficient statistics for parameter learning, one entry per included node distribution,
 * together with a running total weight and record count. The constructor builds a jagged array
 * indexed by node index and then by position in that node's distribution map. Entries rejected by
 * the include predicate stay null. learn gives each CPU its own instance, feeds it records from
 * one shared reader under a lock, and then merges every instance into the first. writeXml and
 * readXml store the statistics in a compact element format; readXml fills entries that already
 * exist, so the instance must be built for the same network and include choices as the writer.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableMap;
import com.selreto.VariableValueType;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.inference.DefaultEvidence;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

//
// This contains the sufficient statistics for a set of distributions.
//
final class ParameterStatistics
{
    /**
     * Builds empty statistics. include is asked once for each node and distribution order, and a
     * rejected pair stays null for the object's lifetime; writeXml skips those nulls and merge
     * requires them to match.
     */
    public ParameterStatistics(Network network, DistributionCache distributionCache, BinaryFunction<Node,Integer,Boolean> include)
    {
        // Checked first because every array index is later mapped back to a position in
        // network.getNodes().
        if (network == null)
        {
            throw new NullPointerException("network");
        }
        this.network = network;
        distributions = createStatistics(network, distributionCache, include);
    }

    /**
     * Writes a root A with the totals, then one B per node in network order, then one C per
     * non-null entry. C records the distribution's order rather than its array position, so
     * readXml can find it by order. The writer is flushed, but neither it nor the stream is
     * closed.
     */
    public final void writeXml(OutputStream stream) throws XMLStreamException
    {
        XMLOutputFactory factory =  XMLOutputFactory.newInstance();

        // UTF-8 must match the encoding readXml passes to createXMLStreamReader.
        XMLStreamWriter writer = factory.createXMLStreamWriter(stream, "UTF-8");

        writer.writeStartElement("A");
        writer.writeAttribute("a", DatatypeConverter.printDouble(totalWeight));
        writer.writeAttribute("b", DatatypeConverter.printLong(recordCount));

        for (int n = 0; n < distributions.length; n++)
        {
            // Index n lines up with network.getNodes().get(n) because createStatistics built the
            // outer array in that same order.
            SufficientStatistics[] nodeDistributions = distributions[n];

            writer.writeStartElement("B");
            Node node = network.getNodes().get(n);
            writer.writeAttribute("c", node.getName());
            // d is the position in the node's distribution map. It matches nodeDistributions
            // because createStatistics filled that array while walking the same entrySet in
            // iteration order.
            int d = 0;
            for (Map.Entry<NodeDistributionKey, Distribution> de : node.getDistributions().entrySet())
            {
                SufficientStatistics stats = nodeDistributions[d];
                if (stats != null)
                {
                    writer.writeStartElement("C");

                    // Only keys without a related node are supported. Any other key throws
                    // IllegalStateException after C has already been started in the output.
                    if (de.getKey().getRelatedNode() != null)
                    {
                        throw new IllegalStateException();
                    }

                    writer.writeAttribute("d", DatatypeConverter.printInt(de.getKey().getOrder()));

                    // q is the per-distribution weight, which readXml restores with
                    // setTotalWeight.
                    writer.writeAttribute("q", DatatypeConverter.printDouble(stats.getTotalWeight()));

                    Distribution def2 = stats.getDistribution();

                    // Writes the variables of the statistics' own distribution in sorted order, so
                    // readXml can rebuild maps from these written positions to its own layout.
                    writeContexts(writer, def2.getSortedVariables());

                    Table table = def2.getTable();
                    CLGaussian cldist = (def2 instanceof CLGaussian) ? (CLGaussian)def2 : null;

                    // The I, O and K loops each write one flag per table variable, keyed by its
                    // position m in sorted order; readXml remaps m through hardToIndexMap.
                    for (int v = 0; v < table.getSortedVariables().size(); v++)
                    {
                        boolean b = stats.isUnobserved(v);
                        writer.writeStartElement("I");
                        writer.writeAttribute("m", DatatypeConverter.printInt(v));
                        writer.writeAttribute("n", DatatypeConverter.printBoolean(b));
                        writer.writeEndElement();
                    }
                    for (int v = 0; v < table.getSortedVariables().size(); v++)
                    {
                        boolean b = stats.isFlagged(v);
                        writer.writeStartElement("O");
                        writer.writeAttribute("m", DatatypeConverter.printInt(v));
                        writer.writeAttribute("n", DatatypeConverter.printBoolean(b));
                        writer.writeEndElement();
                    }
                    // J and L flags appear only for a CLGaussian, one per continuous head
                    // variable, and readXml remaps them through headMap.
                    if (cldist != null)
                    {
                        for (int v = 0; v < cldist.getSortedContinuousHead().size(); v++)
                        {
                            boolean b = stats.isHeadMissing(v);
                            writer.writeStartElement("J");
                            writer.writeAttribute("m", DatatypeConverter.printInt(v));
                            writer.writeAttribute("n", DatatypeConverter.printBoolean(b));
                            writer.writeEndElement();
                        }
                    }
                    for (int v = 0; v < table.getSortedVariables().size(); v++)
                    {
                        boolean b = stats.isHardEvidence(v);
                        writer.writeStartElement("K");
                        writer.writeAttribute("m", DatatypeConverter.printInt(v));
                        writer.writeAttribute("n", DatatypeConverter.printBoolean(b));
                        writer.writeEndElement();
                    }
                    if (cldist != null)
                    {
                        for (int v = 0; v < cldist.getSortedContinuousHead().size(); v++)
                        {
                            boolean b = stats.isObservedHead(v);
                            writer.writeStartElement("L");
                            writer.writeAttribute("m", DatatypeConverter.printInt(v));
                            writer.writeAttribute("n", DatatypeConverter.printBoolean(b));
                            writer.writeEndElement();
                        }
                    }

                    // M wraps one N per table cell, with m as the cell index in this table's
                    // layout. readXml converts m with TableAccessor.getTableIndex, because the
                    // reading side may order variables differently.
                    writer.writeStartElement("M");
                    for (int i = 0; i < table.size(); i++)
                    {
                        writer.writeStartElement("N");
                        writer.writeAttribute("m", DatatypeConverter.printInt(i));
                        writer.writeAttribute("n", DatatypeConverter.printDouble(stats.getCount(i)));
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();

                    if (cldist != null)
                    {
                        // F holds one G per continuous head (mean and variance), then one H for
                        // every pair with i1 <= i2, including each head paired with itself; with 3
                        // heads that gives 3 G elements and 3+2+1 = 6 H elements.
                        writer.writeStartElement("F");

                        for (int i = 0; i < cldist.getSortedContinuousHead().size(); i++)
                        {
                            ContinuousStatistics hs = stats.getHeadStats(i);
                            writer.writeStartElement("G");

                            writer.writeAttribute("l", DatatypeConverter.printInt(i));
                            writer.writeAttribute("h", DatatypeConverter.printDouble(hs.getMean()));
                            writer.writeAttribute("g", DatatypeConverter.printDouble(hs.getVariance()));
                            writer.writeEndElement();
                        }

                        for (int i1 = 0; i1 < cldist.getSortedContinuousHead().size(); i1++)
                        {
                            for (int i2 = i1; i2 < cldist.getSortedContinuousHead().size(); i2++)
                            {
                                WeightedGaussianStats pair = stats.getPairStats(i1, i2);

                                writer.writeStartElement("H");
                                writer.writeAttribute("o", DatatypeConverter.printInt(i1));
                                writer.writeAttribute("p", DatatypeConverter.printInt(i2));
                                writer.writeAttribute("i", DatatypeConverter.printDouble(pair.getMeanX()));
                                writer.writeAttribute("j", DatatypeConverter.printDouble(pair.getMeanY()));
                                writer.writeAttribute("k", DatatypeConverter.printDouble(pair.getComoment()));
                                writer.writeAttribute("g", DatatypeConverter.printDouble(pair.getWeight()));
                                writer.writeEndElement();
                            }
                        }

                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }
                // d advances for null entries too, so it keeps matching the array position.
                d++;
            }
            writer.writeEndElement();
        }

        // Closes A. The flush pushes buffered output to the stream, which stays open for the
        // caller.
        writer.writeEndElement();

        writer.flush();
    }

    /**
     * Writes a D list with one empty E per context, holding the variable name and, when present,
     * its time slice as f. readXml recreates every context as a head, so a non-head context is
     * rejected here; the throw happens after that E has been started.
     */
    private static void writeContexts(final XMLStreamWriter writer, VariableContextCollection coll) throws XMLStreamException
    {
        writer.writeStartElement("D");
        for (int i = 0; i < coll.size(); i++)
        {
            VariableContext vc = coll.get(i);
            Integer t = vc.getTime();
            writer.writeEmptyElement("E");
            writer.writeAttribute("e", vc.getVariable().getName());
            if (!vc.isHead())
            {
                throw new IllegalStateException();
            }
            if (t != null)
            {
                writer.writeAttribute("f", DatatypeConverter.printInt(t));
            }
        }
        writer.writeEndElement();
    }

    /**
     * Updates this object's existing entries in place as events arrive. A overwrites the totals, B
     * selects the node, C selects the entry by distribution order and sets its weight, and E
     * elements collect the stored contexts. The closing D builds the maps from stored indices to
     * this distribution's layout. Elements must come in the order writeXml emits, because I, O, J,
     * K, L, N, G and H all use maps that are built only at the end of D.
     */
    public final void readXml(InputStream stream) throws XMLStreamException
    {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // the format uses no DTDs, so external entities are never resolved
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = inputFactory.createXMLStreamReader(stream, "UTF-8");
        // Parser state carried across events. Each variable is set by an earlier element and read
        // by later ones, so a document missing B, C or D before the flag, count or Gaussian
        // elements fails with NullPointerException.
        SufficientStatistics stats = null;
        Node node = null;
        VariableMap headMap = null;
        VariableMap hardToIndexMap = null;
        TableAccessor ia = null;
        List<VariableContext> discrete = null;
        List<VariableContext> continuous =  null;

        while (reader.hasNext())
        {
            switch (reader.next())
            {
                case XMLStreamConstants.START_ELEMENT:
                {
                    String name = reader.getLocalName();

                    // Assigns rather than adds, so reading replaces any totals accumulated
                    // earlier.
                    if (name != null && name.equals("A"))
                    {
                        totalWeight = DatatypeConverter.parseDouble(reader.getAttributeValue("", "a"));
                        recordCount = DatatypeConverter.parseLong(reader.getAttributeValue("", "b"));
                    }
                    else
                    if (name != null &&  name.equals("I"))
                    {
                        int m = DatatypeConverter.parseInt(reader.getAttributeValue("", "m"));
                        boolean b = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "n"));

                        // m is the position in the written variable order; hardToIndexMap turns it
                        // into the position in this table's sorted variables.
                        int i2 = hardToIndexMap.get(m);
                        stats.setUnobserved(i2, b);
                    }
                    else
                    if (name != null && name.equals("O"))
                    {
                        int m = DatatypeConverter.parseInt(reader.getAttributeValue("", "m"));
                        boolean b = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "n"));

                        int i2 = hardToIndexMap.get(m);
                        stats.setFlagged(i2, b);
                    }
                    else
                    if (name != null && name.equals("J"))
                    {
                        int m = DatatypeConverter.parseInt(reader.getAttributeValue("", "m"));
                        boolean b = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "n"));
                        // headMap exists only when the D list held continuous variables. J and L
                        // are written only for a CLGaussian, which is the case where those
                        // variables exist.
                        int i = headMap.get(m);
                        stats.setHeadMissing(i, b);
                    }
                    else
                    if (name != null && name.equals("K"))
                    {
                        int m = DatatypeConverter.parseInt(reader.getAttributeValue("", "m"));
                        boolean b = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "n"));
                        int i2 = hardToIndexMap.get(m);
                        stats.setHardEvidence(i2, b);
                    }
                    else
                    if (name != null && name.equals("L"))
                    {
                        int m = DatatypeConverter.parseInt(reader.getAttributeValue("", "m"));
                        boolean b = DatatypeConverter.parseBoolean(reader.getAttributeValue("", "n"));

                        int i = headMap.get(m);
                        stats.setObservedHead(i, b);
                    }
                    else
                    if (name != null && name.equals("N"))
                    {
                        int m = DatatypeConverter.parseInt(reader.getAttributeValue("", "m"));

                        double c = DatatypeConverter.parseDouble(reader.getAttributeValue("", "n"));
                        // m is the cell index in the written variable order; ia maps it to the
                        // cell of this table that has the same discrete assignment.
                        int i2 = ia.getTableIndex(m);
                        stats.setCount(i2, c);
                    }

                    else
                    if (name != null && name.equals("B"))
                    {
                        String s = reader.getAttributeValue("", "c");
                        // Looks the node up by name; a name absent from this network throws
                        // IllegalStateException.
                        node = network.getNodes().get(s);
                        if (node == null)
                        {
                            throw new IllegalStateException();
                        }
                        // Clears the context lists so that a list from the previous node is never
                        // reused.
                        discrete = null;
                        continuous = null;
                    }

                    else
                    if (name != null && name.equals("C"))
                    {
                        // Walks the map exactly as createStatistics and writeXml do, to find the
                        // position d of the distribution with this order; that position, not the
                        // order, indexes the array. If no entry matches, d ends at the map size
                        // and the array access below throws.
                        Integer order =  DatatypeConverter.parseInt(reader.getAttributeValue("", "d"));

                        int d = 0;
                        for (Map.Entry<NodeDistributionKey, Distribution> def : node.getDistributions().entrySet())
                        {
                            if (def.getKey().getRelatedNode() != null)
                            {
                                throw new IllegalStateException();
                            }
                            if (def.getKey().getOrder() == order)
                            {
                                break;
                            }
                            d++;
                        }
                        // stats is null here if this object's include predicate rejected this
                        // order, and setTotalWeight then fails.
                        stats = distributions[node.getIndex()][d];
                        double w = DatatypeConverter.parseDouble(reader.getAttributeValue("", "q"));
                        stats.setTotalWeight(w);
                    }
                    else
                    if (name != null && name.equals("D"))
                    {
                        // A new variable list starts. headMap and ia are reset so that no element
                        // of this C can use maps built for the previous distribution.
                        discrete = new ArrayList<VariableContext>();
                        continuous = new ArrayList<VariableContext>();
                        headMap = null;
                        ia = null;
                    }
                    else
                    if (name != null && name.equals("E"))
                    {
                        String s = reader.getAttributeValue("", "e");
                        Variable variable = network.getVariables().get(s);
                        if (variable == null)
                        {
                            throw new IllegalStateException();
                        }
                        Integer time = null;
                        String timeValue;
                        // f is optional: an absent attribute means no time slice, which matches
                        // writeContexts omitting f for a null time.
                        if (!ParameterLearningUtils.isEmptyString(timeValue = reader.getAttributeValue("", "f")))
                        {
                            time = (int)DatatypeConverter.parseInt(timeValue);
                        }
                        // Every context is recreated as a head, mirroring writeContexts, which
                        // accepts only heads.
                        VariableContext vc = new VariableContext(variable, time, HeadTail.HEAD);
                        // Discrete variables feed the table maps; all other variables feed the
                        // continuous head map.
                        if (variable.getValueType() == VariableValueType.DISCRETE)
                        {
                            discrete.add(vc);
                        }
                        else
                        {
                            continuous.add(vc);
                        }
                    }
                    else
                    if (name != null && name.equals("F"))
                    {

                    }
                    else
                    if (name != null && name.equals("G"))
                    {
                        int l = DatatypeConverter.parseInt(reader.getAttributeValue("", "l"));
                        double h =  DatatypeConverter.parseDouble(reader.getAttributeValue("", "h"));
                        double g =  DatatypeConverter.parseDouble(reader.getAttributeValue("", "g"));

                        // l is the written head index; headMap gives this distribution's index,
                        // and set replaces that head's mean and variance.
                        int i = headMap.get(l);
                        ContinuousStatistics headStats = stats.getHeadStats(i);
                        headStats.set(h, g);
                    }
                    else
                    if (name != null && name.equals("H"))
                    {
                        int o = DatatypeConverter.parseInt(reader.getAttributeValue("", "o"));
                        int p = DatatypeConverter.parseInt(reader.getAttributeValue("", "p"));
                        double x = DatatypeConverter.parseDouble(reader.getAttributeValue("", "i"));
                        double y = DatatypeConverter.parseDouble(reader.getAttributeValue("", "j"));
                        double c = DatatypeConverter.parseDouble(reader.getAttributeValue("", "k"));
                        double w = DatatypeConverter.parseDouble(reader.getAttributeValue("", "g"));

                        // convert
                        int i = headMap.get(o);
                        int i2 = headMap.get(p);
                        // Written pairs always have o <= p, but after remapping i can be greater
                        // than i2; the pair is fetched in the remapped order.
                        WeightedGaussianStats pairStats = stats.getPairStats(i, i2);

                        // swap x and y when the head order differs from the written order
                        boolean s1 = (int)Math.signum(o - p) == (int)Math.signum(i - i2);
                        // Example: o=0, p=1 remapped to i=2, i2=0 gives signs -1 and 1, so s1 is
                        // false and x and y are swapped to follow the new first and second
                        // variable. When o equals p both signs are 0, so no swap happens.
                        if (s1)
                        {
                            pairStats.set(w, x, y, c);
                        }
                        else
                        {
                            pairStats.set(w, y, x, c);
                        }
                    }
                    break;
                }
                // Only at the closing D are all contexts of the current distribution known, so the
                // index maps are built here rather than on each E.
                case XMLStreamConstants.END_ELEMENT:
                {
                    String name = reader.getLocalName();

                    if (name != null && name.equals("D"))
                    {
                        // headMap is built only when continuous variables were listed; the cast
                        // then requires the target distribution to be a CLGaussian.
                        if (continuous.size() > 0)
                        {
                            CLGaussian cl = (CLGaussian) stats.getDistribution();
                            headMap = new VariableMap(cl.getSortedContinuousHead(), continuous);
                        }
                        Table table = stats.getDistribution().getTable();

                        // ia maps stored cell indices and hardToIndexMap maps stored variable
                        // positions, both from the discrete order that was written to this table's
                        // order.
                        ia = new TableAccessor(table, discrete);
                        hardToIndexMap = new VariableMap(table.getSortedVariables(), discrete);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds another instance's totals and per-distribution statistics into this one. Entries are
     * matched by array position, so both instances must be built for the same network with the
     * same include choices. If the other instance has a total weight of 0, it is skipped entirely,
     * including its record count.
     */
    public final void merge(ParameterStatistics stats)
    {
        if (stats.totalWeight == 0)
        {
            return; // no data
        }
        this.totalWeight += stats.totalWeight;
        this.recordCount += stats.recordCount;

        for (int i = 0; i < distributions.length; i++)
        {
            SufficientStatistics[] thisDists = this.distributions[i];
            SufficientStatistics[] thatDists = stats.distributions[i];
            for (int j = 0; j < thisDists.length; j++)
            {
                SufficientStatistics thatStats = thatDists[j];
                // A distribution excluded in the other instance must be excluded here too;
                // otherwise the layouts differ and merging stops with IllegalStateException.
                if (thatStats == null)
                {
                    if (thisDists[j] != null)
                    {
                        throw new IllegalStateException();
                    }
                }
                else
                {
                    thisDists[j].merge(thatStats);
                }
            }
        }
    }

    /**
     * Returns the live entry, or null for an excluded distribution. Indices follow network node
     * order and then the node's distribution-map order.
     */
    public final SufficientStatistics getDistribution(int nodeIndex, int distributionIndex)
    {
        return distributions[nodeIndex][distributionIndex];
    }

    public final double getTotalWeight()
    {
        return totalWeight;
    }

    public final long getRecordCount()
    {
        return recordCount;
    }


    /**
     * Builds cpuCount empty instances that share one DistributionCache and runs one task per
     * instance; each task reads records from the shared reader and accumulates them. learn waits
     * for every task, then merges instances 1 to cpuCount-1 into instance 0 and returns it.
     * cpuCount must be at least 1, because newFixedThreadPool rejects 0.
     */
    public static ParameterStatistics learn(Network network, final EvidenceReader reader, final int cpuCount, BinaryFunction<Node,Integer,Boolean> include, final ParameterLearningOptions options)
    {
        // ensure distributions shared
        DistributionCache distributionCache = new DistributionCache(network);

        // create stats obj per cpu ..
        final ParameterStatistics[] perCpuStats = new ParameterStatistics[cpuCount];
        for (int c = 0; c < cpuCount; c++)
        {
            // Each task writes only to its own instance, so accumulation needs no locking; only
            // reading is serialized.
            perCpuStats[c] = new ParameterStatistics(network, distributionCache, include);
        }

        // errorState holds the first read failure and the lock shared by all reads. Other tasks
        // find that failure on their next pass and rethrow it, so every task stops.
        final ErrorState errorState = new ErrorState();

        ExecutorService taskExecutor = Executors.newFixedThreadPool(cpuCount);

        // Read the evidence
        List<Future<Object>> futures = new ArrayList<Future<Object>>(cpuCount);

        for (int cpu = 0; cpu < cpuCount; cpu++)
        {

            final ParameterStatistics cpuStats = perCpuStats[cpu];

            // One evidence object per task, passed to each read that task performs and then to
            // every accumulate call.
            final DefaultEvidence evidence = new DefaultEvidence(network);

            Future<Object> future = taskExecutor.submit(new Callable<Object>() {

                @Override
                public Object call() throws Exception {

                    Cancellation cancel = options.getCancellation();

                    boolean hasMore = true;

                    DefaultReadOptions readOptions2 = new DefaultReadOptions(true);
                    while (hasMore)
                    {
                        // lock - no thread safe reading ...
                        synchronized (errorState.getLock())
                        {
                            try
                            {
                                // The reader is shared, so checking for an error and reading
                                // happen under one lock. The else-if branch rethrows a failure
                                // stored by another task.
                                if (errorState.getError() == null)
                                {
                                    hasMore = ParameterLearningUtils.readEvidence(reader, evidence, readOptions2);
                                }
                                else if (errorState.getError() != null)
                                {
                                    throw errorState.getError();
                                }
                            }
                            catch (Exception e)
                            {
                                // Stores the failure, or stores again the one just rethrown, then
                                // rethrows it; checked exceptions are wrapped in RuntimeException.
                                errorState.setError(e);

                                if (e instanceof RuntimeException)
                                {
                                    throw (RuntimeException)e;
                                }
                                else
                                {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                        if (!hasMore)
                        {
                            break;
                        }

                        // Cancellation is polled once per record, outside the lock. The resulting
                        // CancellationException reaches learn wrapped in ExecutionException.
                        if (cancel.getCancel())
                        {
                            throw new CancellationException();
                        }

                        // These are per-task totals; merge combines them later.
                        cpuStats.totalWeight += evidence.getWeight();
                        cpuStats.recordCount++;

                        // get number of timeslices to process
                        Integer maxTime = evidence.getMaxTime();

                        // Every included distribution sees every record, and maxTime tells
                        // accumulate how many time slices this evidence holds.
                        for (int i = 0; i < cpuStats.distributions.length; i++)
                        {
                            SufficientStatistics[] A = cpuStats.distributions[i];
                            for (int j = 0; j < A.length; j++)
                            {
                                SufficientStatistics s1 = A[j];
                                if (s1 != null)
                                {
                                    s1.accumulate(evidence, maxTime);
                                }
                            }
                        }
                    }
                    return null;
                }});
            futures.add(future);
        }
        // Wait for them to complete. The pool is shut down whatever happens, so that no thread is
        // left waiting.
        try
        {
            for (int i = 0; i < futures.size(); ++i)
            {
                try
                {
                    Future<Object> future = futures.get(i);
                    // Waits for each task in turn. A cancellation is rethrown as it is; any other
                    // task failure arrives as ExecutionException and is rethrown as
                    // IllegalStateException carrying its cause.
                    future.get();
                }
                catch (InterruptedException e)
                {
                    throw new IllegalStateException(e.getMessage(), e.getCause());
                }
                catch (ExecutionException e)
                {
                    if (e.getCause() instanceof CancellationException)
                    {
                        throw (CancellationException) e.getCause();
                    }
                    throw new IllegalStateException(e.getMessage(),e.getCause());
                }
            }
        }
        finally
        {
            // stop everybody
            taskExecutor.shutdown();
        }

        // merge all

        for (int i = 1; i < cpuCount; i++)
        {
            // Merging starts only after every future has returned, so no task is still writing to
            // an instance. The loop starts at 1 because instance 0 is the result.
            perCpuStats[0].merge(perCpuStats[i]);
        }

        return perCpuStats[0];
    }

    private Network network;
    /**
     * Indexed by node index and then by position in the node's distribution map; null marks a
     * distribution excluded by include. Like the two totals below, it is package-private, and
     * learn's tasks update it directly.
     */
    SufficientStatistics[][] distributions;
    /**
     * Sum of evidence weights over all records read.
     */
    double totalWeight;
    /**
     * Number of records read, counted regardless of their weight.
     */
    long recordCount;

    /**
     * Walks each node's distribution map in iteration order. Each included distribution gets a new
     * CLGaussian or Table over the sorted variables of the cached distribution, and only those
     * variables are taken from it. The outer array has one slot per network node.
     */
    private static SufficientStatistics[][] createStatistics(Network net, DistributionCache distributionCache, BinaryFunction<Node,Integer,Boolean> include)
    {
        SufficientStatistics[][] sufficientStatistics = new SufficientStatistics[net.getNodes().size()][];
        for (int n = 0; n < sufficientStatistics.length; n++)
        {
            Node node = net.getNodes().get(n);
            // Any node whose distribution options name a noisy type other than NONE throws
            // IllegalStateException, and no instance is built.
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new IllegalStateException();
            }
            SufficientStatistics[] nodeStats = new SufficientStatistics[node.getDistributions().size()];
            Iterator<Map.Entry<NodeDistributionKey, Distribution>> it = node.getDistributions().entrySet().iterator();

            for (int d = 0; d < nodeStats.length; d++)
            {
                SufficientStatistics stats = null;
                Map.Entry<NodeDistributionKey, Distribution> def1 = it.next();
                if (include.apply(node, def1.getKey().getOrder()))
                {
                    Distribution dist = distributionCache.getDistribution(node, def1.getKey().getOrder());
                    Distribution table2;
                    CLGaussian gaussian = (dist instanceof CLGaussian) ? (CLGaussian) dist : null;
                    if (gaussian != null)
                    {
                        table2 = new CLGaussian(gaussian.getSortedVariables(), HeadTail.HEAD);
                    }
                    else
                    {
                        table2 = new Table(dist.getSortedVariables(), HeadTail.HEAD);
                    }
                    stats = new SufficientStatistics(table2);
                }
                // Excluded entries stay null so that array positions keep matching the map order.
                nodeStats[d] = stats;
            }
            sufficientStatistics[n] = nodeStats;
        }
        return sufficientStatistics;
    }
}
