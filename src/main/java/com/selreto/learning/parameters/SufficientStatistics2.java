/*
 * Accumulates learning statistics for every node distribution of a network. These are a count
 * table per distribution and, for CLGaussian distributions, one GaussianStatistics per table cell,
 * together with the total weight, the case count and an optional log-likelihood. The constructor
 * fixes the shape from the network and the initial statistics. reset clears everything between
 * passes, and add2 folds in another instance of the same shape. writeXml and readXml persist the
 * data as nested elements: A carries the totals, B a node, C a distribution by order, E and F its
 * variables, and D each non-zero cell with any Gaussian statistics nested inside.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableMap;
import com.selreto.VariableValueType;
import com.selreto.WriteStreamAction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

final class SufficientStatistics2 
{
    // counts per distribution table, by node index and distribution index
    public Table[][] tables;

    /**
     * Summed by add2, zeroed by reset, and saved and read as attribute g.
     */
    public long caseCount;
    public double totalWeight;
    
    /**
     * Null when log-likelihood is not tracked; add2 requires both instances to agree on whether it
     * is null.
     */
    public Double logLikelihood;

    // statistics for continuous values, by node index, distribution index and table index
    public GaussianStatistics[][][] gaussianStats;

    /**
     * Only CLGaussian distributions get an array, sized to their continuous head plus tail
     * variable count; other cells stay null.
     */
    public double[][][] continuousTotals;
    
    /**
     * Fixed at construction, and every loop over nodes uses it, so the network must keep the same
     * node count while this instance is in use.
     */
    private int nodeCount;
    
    /**
     * Wraps writeXml as a named stream action; the checked XMLStreamException is rethrown
     * unchecked because the action's write method cannot declare it.
     */
    public static void writeStatistics(final SufficientStatistics2 stats, String name, final Network network,final InitialStatistics initialStatistics,NameValuesWriter writer)
    {
         writer.write(name, new WriteStreamAction() {

            @Override
            public final void write(OutputStream stream) {
                try 
                {
                    stats.writeXml(network, initialStatistics, stream);
                } 
                catch (XMLStreamException ex) 
                {
                    throw new RuntimeException(ex);
                }
            }
           
        });
    }
    
    /**
     * The network and initial statistics must be the ones this instance was built from, since
     * positions in tables and gaussianStats are matched to them by index. The stream is flushed
     * but not closed.
     */
    public final void writeXml(final Network network,final InitialStatistics initialStatistics,final OutputStream stream) throws XMLStreamException
    {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        
        XMLStreamWriter writer = factory.createXMLStreamWriter(stream, "UTF-8");
        writer.writeStartElement("A");
        
        writer.writeAttribute("h", DatatypeConverter.printDouble(this.totalWeight));
        writer.writeAttribute("g", DatatypeConverter.printLong(this.caseCount));
        
        // The i attribute is left out when log-likelihood is not tracked, and readXml then leaves
        // the value null.
        if (this.logLikelihood!=null)
        {
            writer.writeAttribute("i", DatatypeConverter.printDouble(this.logLikelihood));
        }
        
        // Each B element names its node by attribute a, which readXml uses to look the node up by
        // name, not by position.
        for (int nodeIndex = 0; nodeIndex < this.nodeCount; nodeIndex++)
        {
            Node node = network.getNodes().get(nodeIndex);
            writer.writeStartElement("B");
            
            writer.writeAttribute("a", node.getName());
            
            Table[] nodeTables = this.tables[nodeIndex];
            // The table count must match the node's distribution count so that
            // keys[distributionIndex] lines up with tables and initial statistics.
            if (nodeTables.length != node.getDistributions().size())
            {
                throw new IllegalStateException();
            }
                        
            // Position in this array is treated as the distribution index, matching the map
            // iteration order used by the constructor and readXml.
            NodeDistributionKey[] keys = node.getDistributions().getKeys().toArray(new NodeDistributionKey[node.getDistributions().getKeys().size()]);
            
            for (int distributionIndex=0;distributionIndex<nodeTables.length;distributionIndex++)
            {
                Table table = nodeTables[distributionIndex];

                NodeDistributionKey key = keys[distributionIndex];
                // Distribution keys tied to a related node cannot be written.
                if (key.getRelatedNode()!=null)
                { 
                    // support not implemented
                    throw new UnsupportedOperationException();
                }
                Distribution distribution = initialStatistics.distributions[node.getIndex()][distributionIndex];
                CLGaussian gaussian = null;
                if (distribution instanceof CLGaussian)
                {
                    gaussian = (CLGaussian)distribution;
                }
                
                writer.writeStartElement("C");
                
                // readXml finds the distribution again by this order value, so the order must be
                // unique among the node's keys.
                writer.writeAttribute("d", DatatypeConverter.printInt(key.getOrder()));
                
                // The variable list must come before any D element, because readXml builds the
                // index accessor when E closes and needs it to place each cell.
                writeVariableContexts(writer,distribution.getSortedVariables());
                
                final CLGaussian gaussian2 = gaussian;
                final int nodeIdx = nodeIndex;
                final int distIdx = distributionIndex;
                
                // Only non-zero cells are written; readXml leaves absent cells untouched, so
                // reading into a freshly reset instance restores them as zero.
                table.nonZero(new Table.NonZeroValues() {

                    @Override
                    public final void value(int index, double value) {
                        try
                        {
                            writer.writeStartElement("D");
                            // b holds the raw table index and c the count; for a CLGaussian the
                            // cell's GaussianStatistics is nested inside the same D element.
                            writer.writeAttribute("b", DatatypeConverter.printInt(index));
                            writer.writeAttribute("c", DatatypeConverter.printDouble(value));

                            if (gaussian2 != null)
                            {
                                GaussianStatistics stats = gaussianStats[nodeIdx][distIdx][index];

                                // todo - is index the same?
                                stats.writeXml(writer);
                            }


                            writer.writeEndElement();
                        }
                        catch (XMLStreamException ex)
                        {
                            // Rethrown unchecked because the NonZeroValues callback cannot throw
                            // checked exceptions.
                            throw new RuntimeException(ex);
                        }
                    }
                    
                });
                                
                writer.writeEndElement();
            }                        
            
            writer.writeEndElement();
        }
        
        writer.writeEndElement();
        
        writer.flush();
    }
    
    /**
     * Writes an E element holding one empty F element per sorted variable, with the name in e and
     * the time in f when present. Only head contexts are accepted, because readXml rebuilds every
     * context as HEAD.
     */
    private static void writeVariableContexts(XMLStreamWriter writer,VariableContextCollection variables) throws XMLStreamException
    {
        writer.writeStartElement("E");
        for (int i = 0; i < variables.size(); i++)
        {
            VariableContext vc = variables.get(i);
            Integer time = vc.getTime();

            writer.writeEmptyElement("F");

            writer.writeAttribute("e", vc.getVariable().getName());

            if (vc.isHead()==false)
            {
                throw new IllegalStateException();
            }
            if (time!=null)
            {
                writer.writeAttribute("f", DatatypeConverter.printInt(time));
            }

        }
        writer.writeEndElement();
    }
    
    
    /**
     * Streams through the document, keeping the current node, distribution, accessor and cell in
     * local variables set by earlier events. It overwrites the totals and every cell it finds, but
     * does not reset first. DTD and external entity processing are turned off, and any unexpected
     * element name throws XMLStreamException.
     */
    public final void readXml(Network network, InitialStatistics initialStatistics, InputStream stream) throws XMLStreamException
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLStreamReader reader = factory.createXMLStreamReader(stream, "UTF-8");
        
        // These hold parser state across events: B sets the node, C the distribution, E its
        // accessor and continuous map, and D the current cell. The end of C clears them again.
        Distribution distribution = null;
        Node node = null;
        Integer distributionIndex = null;
        
        List<VariableContext> discreteVariableContexts = null;
        List<VariableContext> continuousVariableContexts = null;
        
        TableAccessor accessor = null;
        
        VariableMap continuousValues = null;
        
        Integer tableIndex = null;


        while (reader.hasNext()) 
        {
            int eventType = reader.next();

            switch (eventType) 
            {
                case XMLStreamConstants.START_ELEMENT:
                    {
                        String localName = reader.getLocalName();

                        if (localName != null && localName.equals("B"))
                        {
                            String nodeName = reader.getAttributeValue("", "a");
                            node = network.getNodes().get(nodeName);
                        }
                        else if (localName != null && localName.equals("A")) 
                        {
                            this.totalWeight = DatatypeConverter.parseDouble(reader.getAttributeValue("", "h"));
                            this.caseCount = DatatypeConverter.parseLong(reader.getAttributeValue("", "g"));

                            this.logLikelihood = null;
                            String val = reader.getAttributeValue("", "i");
                            // Only an i attribute that isEmptyString rejects leaves logLikelihood
                            // null; otherwise it is parsed as a double.
                            if (ParameterLearningUtils.isEmptyString(val)==false)
                            {
                                this.logLikelihood = DatatypeConverter.parseDouble(reader.getAttributeValue("", "i"));
                            }
                        } 
                        else if (localName != null && localName.equals("GaussianStatistics"))
                        {
                            // Uses the cell index set by the enclosing D element, so
                            // GaussianStatistics must appear inside D; it also relies on
                            // continuousValues built when E closed.
                            GaussianStatistics stats = this.gaussianStats[node.getIndex()][distributionIndex][tableIndex];

                            stats.readXml(continuousValues,reader);
        
                        }
                        else if (localName != null && localName.equals("C"))
                        {                            
                            // The node's keys are scanned in map order and the matching position
                            // becomes the distribution index; for keys with orders 0 and 1, d = 1
                            // gives distribution index 1.
                            Integer order = DatatypeConverter.parseInt(reader.getAttributeValue("", "d"));
                            
                            boolean matched = false;
                            int j = 0;
                            for (Map.Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet())
                            {
                                NodeDistributionKey key = entry.getKey();
                                if (key.getRelatedNode()!=null)
                                {
                                    // not implemented
                                    throw new UnsupportedOperationException();
                                }
                                if (key.getOrder()==order)
                                {
                                    distributionIndex = j;
                                    
                                    distribution = initialStatistics.distributions[node.getIndex()][distributionIndex];
                                    
                                    matched = true;
                                    break;
                                }
                                j++;
                            }
                            if (!matched)
                            {
                                // didn't match
                                throw new IllegalStateException();
                            }
                            
                        }
                        else if (localName!=null && localName.equals("D"))
                        {
                            // The written index b is translated through the accessor into this
                            // distribution's table layout, and the result is kept for any nested
                            // GaussianStatistics.
                            int index = accessor.getTableIndex(DatatypeConverter.parseInt(reader.getAttributeValue("", "b")));


                            tableIndex = index;
                            tables[node.getIndex()][distributionIndex].set(index, DatatypeConverter.parseDouble(reader.getAttributeValue("", "c")));
                                                        
                        }
                        else if (localName!=null && localName.equals("E"))
                        {
                            // Fresh lists per E element keep variables from the previous
                            // distribution from leaking into this one.
                            discreteVariableContexts = new ArrayList<VariableContext>();
                            continuousVariableContexts = new ArrayList<VariableContext>();
                        }
                        else if (localName!=null && localName.equals("F"))
                        {
                            String varname = reader.getAttributeValue("", "e");
                            Variable variable = network.getVariables().get(varname);
                            if (variable==null)
                            {
                                throw new IllegalStateException();
                            }
                            Integer order = null;
                            {
                                String val = reader.getAttributeValue("", "f");
                                if (ParameterLearningUtils.isEmptyString(val)==false)
                                {
                                    order = DatatypeConverter.parseInt(val);
                                }
                            }
                            

                            // Every context is rebuilt as HEAD; discrete ones define the table
                            // accessor and the rest feed the continuous value map.
                            VariableContext vc = new VariableContext(variable, order, HeadTail.HEAD);
                            if (variable.getValueType() == VariableValueType.DISCRETE)
                            {
                                discreteVariableContexts.add(vc);
                            }
                            else
                            {
                                continuousVariableContexts.add(vc);
                            }                            
                        }
                        else
                        {
                            throw new XMLStreamException(localName);
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    {
                        String localName = reader.getLocalName();
                        if (localName != null  && localName.equals("E"))
                        {

                            continuousValues = null;

                            // The accessor maps cell indices laid out in the written variable
                            // order onto the current distribution's table. A continuous map is
                            // built only when continuous variables were listed, and the cast
                            // assumes such a distribution is a CLGaussian.
                            accessor = new TableAccessor(distribution.getTable(), discreteVariableContexts);
                            if (continuousVariableContexts.size() > 0)
                            {
                                CLGaussian gaussian = (CLGaussian)distribution;

                                continuousValues = new VariableMap(gaussian.getSortedContinuousHead(), continuousVariableContexts);

                            }

                        } 
                        else if (localName != null && localName.equals("C"))
                        {
                            // Clearing at the end of C forces the next C element to set its
                            // distribution and index again before any D.
                            distribution = null;
                            tableIndex = null;
                            distributionIndex = null;
                        }
                    }
                    break;
            }
        } 
        
    }

       
    /**
     * Adds another instance of the same shape into this one, cell by cell. An instance with zero
     * total weight is skipped entirely, including its tables and Gaussian statistics.
     */
    public final void add2(SufficientStatistics2 ss)
    {  
        if (ss.totalWeight == 0)
        {
            return;
        }
        
        this.totalWeight += ss.totalWeight;
        this.caseCount += ss.caseCount;

        // Both instances must either track log-likelihood or not; a mix throws
        // IllegalStateException.
        if (this.logLikelihood !=null)
        {
            if (ss.logLikelihood ==null)
            {
                throw new IllegalStateException();
            }
            this.logLikelihood += ss.logLikelihood;
        }
        else if (ss.logLikelihood!=null)
        {
            throw new IllegalStateException();
        }
                
        for (int i=0;i<this.nodeCount;i++) 
        {
            Table[] nodeTables = this.tables[i];
            
            GaussianStatistics[][] nodeStats = this.gaussianStats[i];
            
            for (int j=0;j<nodeTables.length;j++) 
            {
                Table table = nodeTables[j];
                // Tables and Gaussian statistics are combined at the same node, distribution and
                // cell positions, so ss must be built from the same network and initial
                // statistics.
                table.add(ss.tables[i][j]);
                
                GaussianStatistics[] stats = nodeStats[j];
                
                // Null for distributions that are not CLGaussian, which have no per-cell Gaussian
                // statistics.
                if (stats != null)
                {
                    // todo would be nice to optimize this - will be one for each table

                    for (int i4 = 0; i4 < stats.length; i4++)
                    {
                        stats[i4].merge(ss.gaussianStats[i][j][i4]);
                    }
                }
                
            }
        } 
    }
    
    /**
     * Clears all counts and Gaussian statistics for a new pass. useLogLikelihood decides between
     * starting log-likelihood at 0.0 and leaving it null, which add2 then requires the other side
     * to match.
     */
    public final void reset(boolean useLogLikelihood)
    {
        if (useLogLikelihood)
        {
            this.logLikelihood = 0.0;
        }
        else
        {
            this.logLikelihood = null;
        }
        
        this.caseCount = 0;
        this.totalWeight = 0;
        for (int i = 0; i < this.nodeCount; i++)
        {
            Table[] nodeTables = this.tables[i];
            
            GaussianStatistics[][] nodeStats = this.gaussianStats[i];
                        
            for (int j = 0; j < nodeTables.length; j++)
            {
                Table table = nodeTables[j];
                table.setAll(0);
                
                GaussianStatistics[] stats = nodeStats[j];
                if (stats != null)
                {
                    for (int i3 = 0; i3 < stats.length; i3++)
                    {
                        stats[i3].reset();
                    }
                }
            }
        }
    }
    
    /**
     * Sizes every array from the network and the initial distributions. Each count table takes the
     * sorted variables of the initial distribution's table. A CLGaussian gets one
     * GaussianStatistics per table cell, each of head plus tail continuous size. For example, 1
     * head and 2 tail continuous variables over a 6-cell table give 6 statistics of size 3.
     */
    public SufficientStatistics2(Network network, InitialStatistics initialStats)
    {
        this.nodeCount = network.getNodes().size();
        
        this.tables = new Table[this.nodeCount][];
        
        this.gaussianStats = new GaussianStatistics[this.nodeCount][][];
        this.continuousTotals = new double[this.nodeCount][][];
                
        for (int i = 0; i < this.nodeCount; i++)
        {
            Node node = network.getNodes().get(i);
            
            this.tables[i] = new Table[node.getDistributions().size()];
            this.gaussianStats[i] = new GaussianStatistics[node.getDistributions().size()][];
            this.continuousTotals[i] = new double[node.getDistributions().size()][];
            
            int j=0;
            
            // Only the position j of each entry is used; initialStats rows must list distributions
            // in this same map iteration order.
            for (Map.Entry<NodeDistributionKey, Distribution> distribution : node.getDistributions().entrySet())
            {
                // The row is chosen by node.getIndex(), so the network's node list must be ordered
                // by that index for tables[i] to match.
                Distribution d = initialStats.distributions[node.getIndex()][j];
                
                Table table = new Table(d.getTable().getSortedVariables());
                
                this.tables[i][j] = table;
                                
                CLGaussian gaussian = null;
                if (d instanceof CLGaussian)
                {
                    gaussian = (CLGaussian)d;
                }
                
                if (gaussian!=null)
                {
                    this.gaussianStats[i][j] = new GaussianStatistics[d.getTable().size()];
                    
                    int continuousSize = gaussian.getSortedContinuousHead().size() + gaussian.getSortedContinuousTail().size();
                    this.continuousTotals[i][j] = new double[continuousSize];

                    for (int i4 = 0; i4 < this.gaussianStats[i][j].length; i4++)
                    {
                        this.gaussianStats[i][j][i4] = new GaussianStatistics(continuousSize);
                    }
                }
                
                
                j++;
                
                
            }
        }

    }
}
