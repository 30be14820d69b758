/*
 * Holds the learning settings for one node and distribution key: whether to initialize the
 * distribution and which discrete prior method to use. It also writes and reads lists of these
 * settings as XML. write emits a root element with one child per specification, storing the node
 * name, the optional initialize flag, the optional prior method name, the key order and the
 * optional related node name as short attributes. read walks the stream, resolves the names
 * against a network's nodes and rebuilds specifications with the same fields. An attached
 * distribution map is neither serialized nor copied.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Defines parameter learning settings for an individual distribution in the network.
 */
public final class DistributionSpecification
{
	private Node node;
	private NodeDistributionKey key;
	/**
	 * Null means the default setting applies; only a non-null value is written, as attribute a.
	 */
	private Boolean initialize;
	private DiscretePriorMethod discretePriorMethod;
	/**
	 * Ignored by write, read and copySettingsTo.
	 */
	private NodeDistributionMap<Node, NodeDistributionKey, Distribution> distributions;

	/**
	 * Copies only the two optional settings; the node, key and distributions of dest are left
	 * unchanged.
	 */
	final void copySettingsTo(DistributionSpecification dest)
	{
		dest.initialize = initialize;
		dest.discretePriorMethod = discretePriorMethod;
	}

	static void write(List<DistributionSpecification> values, OutputStream outputStream) throws XMLStreamException
	{

        XMLOutputFactory inputFactory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = inputFactory.createXMLStreamWriter(outputStream, "UTF-8");

        // Element and attribute names are single letters, and read matches element B and the same
        // attribute letters, so the two methods must change together.
        String distributionElementName = "B";
        String rootName = "A";

        writer.writeStartElement(rootName);

        for (DistributionSpecification value : values)
        {
            writer.writeStartElement(distributionElementName);

            writer.writeAttribute("b", value.getNode().getName());
            if (value.getInitialize() != null)
            {
                String str = javax.xml.bind.DatatypeConverter.printBoolean(value.getInitialize());
                writer.writeAttribute("a", str);
            }
            if (value.discretePriorMethod != null)
            {
                String str = ParameterLearningUtils.priorMethodName(value.discretePriorMethod);
                writer.writeAttribute("e", str);
            }
            NodeDistributionKey key = value.getKey();
            // The order is always written, so read parses it without an empty check; for example,
            // order 2 becomes c="2".
            String str = javax.xml.bind.DatatypeConverter.printInt(key.getOrder());
            writer.writeAttribute("c", str);
            // The related node is optional; when it is absent, read sees an empty or missing d and
            // passes a null related node into the key.
            if (key.getRelatedNode() != null)
            {
                writer.writeAttribute("d", key.getRelatedNode().getName());
            }

            writer.writeEndElement();
        }

        writer.writeEndElement();

        // Flushes but does not close the writer or the stream, which stays with the caller.
        writer.flush();
    }

    static List<DistributionSpecification> read(Network network, InputStream inputStream) throws XMLStreamException
    {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // DTD support and external entities are turned off before the reader is created.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = inputFactory.createXMLStreamReader(inputStream, "UTF-8");

        ArrayList<DistributionSpecification> results = new ArrayList<DistributionSpecification>();
        String distributionElementName = "B";

        while (reader.hasNext())
        {
            int eventType = reader.next();
            switch (eventType)
            {
                case XMLStreamConstants.START_ELEMENT:
                    // Any element other than B, including the root, is skipped, so the root's name
                    // is never checked.
                    if ((reader.getLocalName() != null && reader.getLocalName().equals(distributionElementName)))
                    {

                        String str;

                        String name = reader.getAttributeValue("", "b");
                        Node node = network.getNodes().get(name);

                        str = reader.getAttributeValue("", "c");
                        int order = javax.xml.bind.DatatypeConverter.parseInt(str);

                        Node relatedNode = null;
                        str = reader.getAttributeValue("", "d");
                        if (!(ParameterLearningUtils.isEmptyString(str)))
                        {
                            relatedNode = network.getNodes().get(str);
                        }

                        // Goes through the validating constructor, so a negative order throws
                        // IllegalArgumentException and a null node throws NullPointerException.
                        DistributionSpecification ds = new DistributionSpecification(node, new com.selreto.NodeDistributionKey(order, relatedNode));

                        str = reader.getAttributeValue("", "a");
                        if (!(ParameterLearningUtils.isEmptyString(str)))
                        {
                            boolean res = javax.xml.bind.DatatypeConverter.parseBoolean(str);
                            ds.setInitialize(res);
                        }
                        str = reader.getAttributeValue("", "e");
                        if (!(ParameterLearningUtils.isEmptyString(str)))
                        {
                            // Assigned directly to the field, bypassing the no-change check in the
                            // setter.
                            ds.discretePriorMethod = ParameterLearningUtils.priorMethodFromName(str);
                        }

                        results.add(ds);
                    }
                    break;
            }

        }

        // Results follow the order of B elements in the stream; a stream with no B elements yields
        // an empty list.
        return results;
    }

    final NodeDistributionMap<Node, NodeDistributionKey, Distribution> getDistributions()
    {
        return distributions;
    }

    final void setDistributions(NodeDistributionMap<Node, NodeDistributionKey, Distribution> value)
    {
        distributions = value;
    }

    public DistributionSpecification(Node node)
    {
        // Defaults to order 0 with no related node.
        this(node, new com.selreto.NodeDistributionKey(0, null));
    }

    public DistributionSpecification(Node node, int order)
    {
        this(node, new com.selreto.NodeDistributionKey(order));
    }

    public DistributionSpecification(Node node, NodeDistributionKey key)
    {
    	
        // key itself is not checked; a null key fails at the getOrder call below.
        if (node == null)
        {
            throw new NullPointerException("node");
        }
        if (key.getOrder() < 0)
        {
            throw new IllegalArgumentException("order: Value cannot be negative.");
        }
        
        this.node = node;
        this.key = key;
    }

    /**
     * Gets or sets a value indicating whether parameter learning will initialize this distribution.
     * Otherwise <c>null</c> indicates the default setting will be used.
     * 
     */
    public final Boolean getInitialize()
    {
        return initialize;
    }
    public final void setInitialize(Boolean value)
    {
        // A null-aware comparison, so re-setting null or an equal Boolean returns without
        // assigning.
        if (initialize == null ? value == null : initialize.equals(value))
		// no change
		{
			return;
		}
		initialize = value;
    }

    /**
     * Gets or sets the method used when initializing this discrete distribution.
     * Otherwise <c>null</c> indicates that the settings defined via <seealso cref="ParameterLearning#getInitializeDistributionOptions()"/>
     * or the equivalent method will be used.
     */
    public final DiscretePriorMethod getDiscretePriorMethod()
    {
        return discretePriorMethod;
    }
    
    public final void setDiscretePriorMethod(DiscretePriorMethod value)
    {
        if (discretePriorMethod == null ? value == null : discretePriorMethod.equals(value))
		// no change
		{
			return;
		}
		discretePriorMethod = value;
    }

    /**
     * Gets the node associated with this setting.
     */
    public final Node getNode()
    {
        return node;
    }

    public final int getOrder()
    {
        return key.getOrder();
    }

    /**
     * Gets the key associated with this node.
     */
    public final NodeDistributionKey getKey()
    {
        return key;
    }
    
}
