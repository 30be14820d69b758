package com.selreto;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A Bayesian network: nodes holding variables, links between the nodes, and the distributions of
 * the nodes. Monitors added with {@link #addMonitor} are told of every change.
 */
public final class Network {

    private static boolean syncNodeVariableName = true;

    private String name;
    private String description;
    private boolean isInternal;
    private final NetworkNodeCollection nodes;
    private final NetworkVariableCollection variables;
    private final NetworkLinkCollection links;
    private final NetworkNodeGroupCollection nodeGroups;
    private CustomPropertyCollection customProperties = new CustomPropertyCollection(this);
    private final List<NetworkMonitor> monitors = new CopyOnWriteArrayList<NetworkMonitor>();

    public Network() {
        nodes = new NetworkNodeCollection(this);
        variables = new NetworkVariableCollection(this);
        links = new NetworkLinkCollection(this);
        nodeGroups = new NetworkNodeGroupCollection(this);
    }

    public Network(String name) {
        this();
        this.name = name;
    }

    /**
     * Whether renaming a node that holds a single variable of the same name renames the variable
     * too. The default is true.
     */
    public static boolean getSyncNodeVariableName() {
        return syncNodeVariableName;
    }

    public static void setSyncNodeVariableName(boolean value) {
        syncNodeVariableName = value;
    }

    /**
     * Throws unless the edition in use may run inference: the Express edition may, and any other
     * needs a licence that is not installed.
     */
    public static void validateTrialSession() {
        if (!License.getIsExpress()) {
            throw new IllegalStateException("No licence is installed for this edition.");
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    /**
     * Whether the network was made internally, such as a copy that inference expands; such a
     * network is exempt from the Express limit on variables.
     */
    public boolean getIsInternal() {
        return isInternal;
    }

    public void setIsInternal(boolean value) {
        isInternal = value;
    }

    public NetworkNodeCollection getNodes() {
        return nodes;
    }

    public NetworkVariableCollection getVariables() {
        return variables;
    }

    public NetworkLinkCollection getLinks() {
        return links;
    }

    public NetworkNodeGroupCollection getNodeGroups() {
        return nodeGroups;
    }

    public CustomPropertyCollection getCustomProperties() {
        return customProperties;
    }

    /** Whether the links of temporal order 0 are free of cycles. */
    public boolean isDag() {
        return Dag.isDag(this, null, null);
    }

    /**
     * A deep copy: the nodes, variables and links in the same order, the node groups, the custom
     * properties and every distribution.
     */
    public Network copy() {
        Network copy = new Network(name);
        copy.description = description;
        copy.isInternal = isInternal;
        for (CustomProperty p : customProperties) {
            copy.customProperties.add(p.copy());
        }
        for (NodeGroup group : nodeGroups) {
            NodeGroup group2 = new NodeGroup(group.getName());
            group2.setDescription(group.getDescription());
            for (CustomProperty p : group.getCustomProperties()) {
                group2.getCustomProperties().add(p.copy());
            }
            copy.nodeGroups.add(group2);
        }
        Map<Node, Node> nodeMap = new HashMap<Node, Node>();
        Map<Variable, Variable> variableMap = new HashMap<Variable, Variable>();
        for (Node node : nodes) {
            Node node2 = node.copy();
            copy.nodes.add(node2);
            nodeMap.put(node, node2);
            for (int i = 0; i < node.getVariables().size(); i++) {
                variableMap.put(node.getVariables().get(i), node2.getVariables().get(i));
            }
        }
        for (Link link : links) {
            copy.links.add(link.copy(nodeMap.get(link.getFrom()), nodeMap.get(link.getTo()), link.getTemporalOrder()));
        }
        for (Node node : nodes) {
            Node node2 = nodeMap.get(node);
            for (NodeDistributionKey key : node.getDistributions().getKeys()) {
                NodeDistributionKey key2 = key.getRelatedNode() == null ? key : new NodeDistributionKey(key.getOrder(), nodeMap.get(key.getRelatedNode()));
                for (NodeDistributionKind kind : NodeDistributionKind.values()) {
                    Distribution source = node.getDistributions().get(key, kind);
                    if (source != null) {
                        Distribution target = node2.newDistribution(key2, kind);
                        NetworkSerializer.copyValues(source, target, variableMap);
                        node2.getDistributions().set(key2, kind, target);
                    }
                }
            }
        }
        return copy;
    }

    /**
     * Throws an {@link InvalidNetworkException} when the network has a cycle, a variable's states
     * are not valid, a distribution is not valid, or a distribution is missing and the options do
     * not allow it.
     */
    public void validate(ValidationOptions options) {
        if (!isDag()) {
            throw new InvalidNetworkException("The network contains a cycle.");
        }
        for (Node node : nodes) {
            for (Variable variable : node.getVariables()) {
                variable.validateStates();
            }
            for (NodeDistributionKey key : node.getDistributions().getKeys()) {
                for (NodeDistributionKind kind : NodeDistributionKind.values()) {
                    Distribution distribution = node.getDistributions().get(key, kind);
                    if (distribution != null) {
                        NetworkSerializer.validateDistribution(node, distribution, kind);
                    } else if (kind == NodeDistributionKind.PROBABILITY && !options.getAllowNullDistributions()) {
                        throw new InvalidNetworkException(String.format("Node [%s] has no distribution.", node.getName()));
                    }
                }
            }
        }
    }

    /** Replaces the contents of this network with a network read from XML. */
    public void load(InputStream stream) throws XMLStreamException {
        nodes.clear();
        nodeGroups.clear();
        customProperties = new CustomPropertyCollection(this);
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader reader = factory.createXMLStreamReader(stream);
        NetworkSerializer.readNetwork(this, reader);
        reader.close();
    }

    /** Writes the network as XML. */
    public void save(OutputStream stream) throws XMLStreamException {
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "utf-8");
        NetworkSerializer.writeNetwork(this, writer);
        writer.flush();
        writer.close();
    }

    /** Adds a monitor that is told of every later change. */
    public void addMonitor(NetworkMonitor monitor) {
        monitors.add(monitor);
    }

    final void notifyCollectionChanged(int index, Node newNode, Node oldNode, CollectionAction action, boolean complete) {
        for (NetworkMonitor m : monitors) {
            m.nodeCollectionChange(index, newNode, oldNode, action, complete);
        }
    }

    final void notifyCollectionChanged(int index, Variable newVariable, Variable oldVariable, CollectionAction action, boolean complete) {
        for (NetworkMonitor m : monitors) {
            m.variableCollectionChange(index, newVariable, oldVariable, action, complete);
        }
    }

    final void notifyCollectionChanged(int index, Link newLink, Link oldLink, CollectionAction action, boolean complete) {
        for (NetworkMonitor m : monitors) {
            m.linkCollectionChange(index, newLink, oldLink, action, complete);
        }
    }

    final void notifyCollectionChanged(StateCollection states, int index, State newState, State oldState, CollectionAction action, boolean complete) {
        for (NetworkMonitor m : monitors) {
            m.statesCollectionChange(states.getVariable(), index, newState, oldState, action, complete);
        }
    }

    final void notifyDistributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
        for (NetworkMonitor m : monitors) {
            m.distributionChanged(node, key, kind, newDistribution, oldDistribution);
        }
    }

    final void notifyNoisyTypeChanged(Node node, NoisyType oldType) {
        for (NetworkMonitor m : monitors) {
            m.noisyNodeTypeChanged(node, node.getDistributionOptions().getNoisyType(), oldType);
        }
    }

    final void onNoisyOrderChanged(Link link, NoisyOrder oldOrder) {
        for (NetworkMonitor m : monitors) {
            m.noisyOrderChanged(link, link.getNoisyOrder(), oldOrder);
        }
    }
}
