/*
 * Reads and writes a network model (nodes, variables, states, links, distributions and custom
 * properties) as XML through StAX, and holds static helpers for checking distributions, checking
 * temporal link structure, Cholesky-based inversion and ordering variable contexts. readNetwork
 * makes one pass over the reader's events, keeping the node, variable, state, distribution and
 * custom property target it is currently filling in the instance fields. Start tags set this state
 * and end tags commit or unwind it, so element nesting and order decide where each value lands.
 * Nodes must come before Links and Distributions because those refer to nodes by position in the
 * node list. writeNetwork emits the same layout: network attributes, node groups, Nodes, Links,
 * then Distributions whose tables are space-separated numbers.
 */
package com.selreto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * Serializes networks
 */
class NetworkSerializer {

    /**
     * The network that readNetwork fills; it is assigned once by the constructor.
     */
    public final Network network;

    /**
     * The node currently being filled. A Node start tag replaces it, and a Distribution start tag
     * replaces it with the node that owns that distribution. NodeGroup, NodeDistributionOptions
     * and Variable elements all act on whatever this holds at that moment.
     */
    public Node node = null;
    /**
     * Created empty at a Distribution start tag and filled by the Table, Data, Mean, Covariance
     * and Weight children. It is stored on ctx.node only when the Distribution end tag is reached.
     */
    public Distribution distribution = null;
    /**
     * Time order and related node of the distribution being read; each Distribution start tag
     * replaces it. Together with distributionKind it is the slot the distribution is stored under
     * at the end tag.
     */
    public NodeDistributionKey distributionKey = new NodeDistributionKey(0, null);
    /**
     * Reset to PROBABILITY after every Distribution end tag, so one element's kind never carries
     * over to the next.
     */
    public NodeDistributionKind distributionKind = NodeDistributionKind.PROBABILITY;
    /**
     * Current variable. A Variable start tag sets it, and for files older than version 2 a Node
     * start tag sets it. States, Interval and Value elements read its state collection and state
     * value type, so they must appear inside a variable.
     */
    public Variable variable = null;
    /**
     * State collection of the current variable. It is set at States start and cleared at States
     * end; each State end tag appends to it.
     */
    public StateCollection states = null;
    /**
     * State being built between its start and end tags.
     */
    public State state = null;
    /**
     * Collection that CustomProperty elements are added to. Each owner's start tag points it at
     * that owner's collection, and a CustomProperties end tag moves it up to the enclosing owner.
     * It starts as the network's own collection.
     */
    public CustomPropertyCollection customProperties;
    /**
     * Version from the Network element. The Node branch compares it with 2, so the Network element
     * has to be read before any Node.
     */
    public Double version = null;

    /**
     * Discrete variable order that a SortedVariables element gives for the current distribution.
     * Null means Table, Mean, Covariance and Weight fall back to the distribution's own sorted
     * variables. VariableOrder and the Distribution end tag set it back to null.
     */
    public List<VariableContext> discreteContexts = null;
    /**
     * Continuous head contexts listed under SortedVariables, or null to use the Gaussian's own
     * sorted head.
     */
    public List<VariableContext> headContexts = null;
    /**
     * Continuous tail contexts listed under SortedVariables, or null to use the Gaussian's own
     * sorted tail.
     */
    public List<VariableContext> tailContexts = null;

    /**
     * Reads whitespace-separated doubles from the CHARACTERS events that follow the current
     * position and passes each of the first limit values to consumer in order. It returns how many
     * values there were, so that a caller can refuse too many or too few. It stops at the first
     * event that is not CHARACTERS. That event has already been consumed when this method returns.
     * A value split across chunks or events is carried over in the buffer. Example: the text
     * "0.25 0.7" followed by an event with "5" yields 0.25, then 0.75.
     */
    public static int readDoubles(XMLStreamReader reader, ValueSink consumer, int limit) throws XMLStreamException {
        int count = 0;
        char[] buffer = new char[1024];
        int filled = 0;
        // Start index in buffer of the number being scanned, or null between numbers. It survives
        // across chunks and events so that a value split between them is joined.
        Integer start = null;
        while (true) {
            reader.next();
            if (reader.getEventType() != XMLEvent.CHARACTERS) {
                break;
            }
            String payload = null;
            int offset = 0;
            while (true) {
                // Copies the next slice of this event's text into the free part of buffer, after
                // any partial number carried over. A return of 0 or less means the event's text is
                // used up.
                int n = reader.getTextCharacters(offset, buffer, filled, buffer.length - filled);
                if (n <= 0) {
                    break;
                }
                offset += n;
                int end = filled + n;

                for (int i = filled; i < end; i++) {
                    if (Character.isWhitespace(buffer[i])) {
                        if (start != null) {
                            payload = new String(buffer, start, i - start);
                            // count goes up even past limit, so the result reports every value in
                            // the text while consumer sees only the first limit. Example: limit 2
                            // and text "1 2 3" passes 1 and 2 and returns 3.
                            if (count++ < limit) {
                                consumer.accept(DatatypeConverter.parseDouble(payload));
                            }
                            start = null;
                        }
                    } else if (start == null) {
                        start = i;
                    }
                }

                // After each chunk, only an unfinished number is kept. It is copied to index 0, so
                // start becomes 0 and filled is its length; the next chunk is appended right after
                // it.
                filled = 0;
                if (start != null) {
                    // move the incomplete value to the front of the buffer
                    int j = 0;
                    for (int i = start; i < end; i++) {
                        buffer[j++] = buffer[i];
                    }
                    start = 0;
                    filled = j;
                }
            }
        }
        // The last number has no whitespace after it. Because of the compaction above, start is 0
        // here and filled is that number's length.
        if (start != null) {
            String payload = new String(buffer, start, filled);
            if (count++ < limit) {
                consumer.accept(DatatypeConverter.parseDouble(payload));
            }
        }
        return count;
    }

    /**
     * Fills result from the reader, handling only START_ELEMENT and END_ELEMENT events; other
     * events and unknown tags are skipped. Empty branches such as Nodes, Links, Distributions,
     * CustomProperties and OrderItem mark container elements that need no action at their start.
     * Parse errors and unknown enum words throw XMLStreamException; a version above 7.2 throws
     * IllegalStateException.
     */
    public static void readNetwork(Network result, XMLStreamReader reader) throws XMLStreamException {

        // A fresh context per call, so no state is shared between reads; its custom property
        // target starts as the network's collection.
        NetworkSerializer ctx = new NetworkSerializer(result);

        String text;
        String tag;
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLEvent.START_ELEMENT:
                    tag = reader.getLocalName();
                    if (tag != null && tag.equals("Network")) {
                        ctx.version = DatatypeConverter.parseDouble(reader.getAttributeValue("", "version"));
                        // 7.2 is also the version writeNetwork writes, so any file this class
                        // writes passes the check.
                        if (ctx.version > 7.2) {
                            throw new IllegalStateException(String.format("This version only supports networks created with version [%f] or earlier, please check for newer versions of the software.", 7.2));
                        }
                        result.setName(reader.getAttributeValue("", "name"));
                        result.setDescription(reader.getAttributeValue("", "description"));
                    } else if (tag != null && tag.equals("Nodes")) {
                    } else if (tag != null && tag.equals("States")) {
                        // Requires an enclosing Variable (or a pre-2 Node), because the collection
                        // comes from ctx.variable.
                        ctx.states = ctx.variable.getStates();
                    } else if (tag != null && tag.equals("CustomProperty")) {
                        // The property goes to whichever collection the most recent owner tag
                        // selected: the network, a node group, node, variable, state or link.
                        String name = reader.getAttributeValue("", "name");
                        CustomProperty customProperty = new CustomProperty(name);
                        // blank values are allowed
                        customProperty.setValue(reader.getAttributeValue("", "value"));
                        customProperty.setDescription(reader.getAttributeValue("", "description"));
                        ctx.customProperties.add(customProperty);
                    } else if (tag != null && tag.equals("NetworkNodeGroup")) {
                        String name = reader.getAttributeValue("", "name");
                        NodeGroup nodeGroup = new NodeGroup(name);
                        nodeGroup.setDescription(reader.getAttributeValue("", "description"));
                        result.getNodeGroups().add(nodeGroup);
                        // Later CustomProperty elements go to this group until its
                        // CustomProperties end tag returns the target to the network.
                        ctx.customProperties = nodeGroup.getCustomProperties();
                    } else if (tag != null && tag.equals("NetworkNodeGroups") || tag != null && tag.equals("NodeGroups")) {
                    } else if (tag != null && tag.equals("NodeGroup")) {
                        String name = reader.getAttributeValue("", "name");
                        // Inside a Node only the group name is recorded on the node; the group's
                        // details come from NetworkNodeGroup.
                        ctx.node.getGroups().add(name);
                    } else if (tag != null && tag.equals("CustomProperties")) {
                    } else if (tag != null && tag.equals("State")) {
                        ctx.state = new State(reader.getAttributeValue("", "name"));
                        ctx.state.setDescription(reader.getAttributeValue("", "description"));
                        // A missing or empty state name is replaced by a random UUID string, so
                        // every state read has a name.
                        if (isNullOrEmpty(ctx.state.getName())) {
                            ctx.state.setName(UUID.randomUUID().toString());
                        }
                        ctx.customProperties = ctx.state.getCustomProperties();
                    } else if (tag != null && tag.equals("Interval")) {
                        ctx.variable.getStateValueType();
                        // Builds a Double interval. min, max and both end points are required: a
                        // missing min or max, or an end point other than "open" or "closed",
                        // throws XMLStreamException.
                        Interval<Double> doubleInterval = new Interval<Double>();
                        doubleInterval.setMinimum(readRequiredDouble(reader, "min"));
                        doubleInterval.setMaximum(readRequiredDouble(reader, "max"));
                        doubleInterval.setMinimumEndPoint(readEndPoint(reader, "minEndPoint"));
                        doubleInterval.setMaximumEndPoint(readEndPoint(reader, "maxEndPoint"));
                        ctx.state.setValue(doubleInterval);
                    } else if (tag != null && tag.equals("Value")) {
                        // How the Value text is read depends on the variable's state value type.
                        // For DOUBLE_INTERVAL the reader is left on the Value start tag, and the
                        // nested Interval element is handled by its own branch on the next event.
                        // For INTEGER and BOOLEAN, getElementText consumes up to the Value end
                        // tag.
                        switch (ctx.variable.getStateValueType()) {
                            case DOUBLE_INTERVAL:
                                // read Intervals instead
                                break;

                            case NONE:
                                break;

                            case INTEGER:
                                ctx.state.setValue(DatatypeConverter.parseInt(reader.getElementText()));
                                break;

                            case BOOLEAN:
                                ctx.state.setValue(DatatypeConverter.parseBoolean(reader.getElementText()));
                                break;

                            default:
                                throw new XMLStreamException("Failed to read state value");
                        }
                    } else if (tag != null && tag.equals("NodeDistributionOptions")) {
                        // Absent or empty attributes leave the node's existing options unchanged.
                        // For noisyType, "node" maps to NONE and "noisyOrMax" to NOISY_OR_MAX; any
                        // other word throws.
                        text = reader.getAttributeValue("", "hasZeroIntercepts");
                        if (!isNullOrEmpty(text)) {
                            ctx.node.getDistributionOptions().setHasZeroIntercepts(DatatypeConverter.parseBoolean(text));
                        }
                        text = reader.getAttributeValue("", "noisyType");
                        if (!isNullOrEmpty(text)) {
                            if (text != null && text.equals("node")) {
                                ctx.node.getDistributionOptions().setNoisyType(NoisyType.NONE);
                            } else if (text != null && text.equals("noisyOrMax")) {
                                ctx.node.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
                            } else {
                                throw new XMLStreamException(String.format("Noisy type [%s] not recognized.", text));
                            }
                        }
                    } else if (tag != null && tag.equals("Variable")) {
                        String valueTypeVerbose = reader.getAttributeValue("", "valueType");
                        String kindVerbose = reader.getAttributeValue("", "kind");
                        // Kind defaults to PROBABILITY when missing or empty; only "probability",
                        // "utility" and "decision" are accepted.
                        VariableKind kind = VariableKind.PROBABILITY;
                        if (!isNullOrEmpty(kindVerbose)) {
                            text = kindVerbose;
                            if (text != null && text.equals("probability")) {
                                kind = VariableKind.PROBABILITY;
                            } else if (text != null && text.equals("utility")) {
                                kind = VariableKind.UTILITY;
                            } else if (text != null && text.equals("decision")) {
                                kind = VariableKind.DECISION;
                            } else {
                                throw new XMLStreamException(String.format("Variable kind [%s] not recognized.", kindVerbose));
                            }
                        }

                        String name = reader.getAttributeValue("", "name");
                        // Only the first variable of a node can inherit the node's name when its
                        // own name is missing.
                        if (isNullOrEmpty(name) && ctx.node.getVariables().size() == 0) {
                            name = ctx.node.getName();
                        }
                        // Any valueType other than "continuous", including a missing one, gives a
                        // discrete variable.
                        if (valueTypeVerbose != null && valueTypeVerbose.equals("continuous")) {
                            ctx.variable = new Variable(name, VariableValueType.CONTINUOUS, kind);
                        } else {
                            ctx.variable = new Variable(name, VariableValueType.DISCRETE, kind);
                        }

                        String stateValueTypeVerbose = reader.getAttributeValue("", "stateValueType");

                        StateValueType stateValueType = StateValueType.NONE;
                        if (!isNullOrEmpty(stateValueTypeVerbose)) {
                            text = stateValueTypeVerbose;
                            if (text != null && text.equals("doubleInterval")) {
                                stateValueType = StateValueType.DOUBLE_INTERVAL;
                            } else if (text != null && text.equals("integer")) {
                                stateValueType = StateValueType.INTEGER;
                            } else if (text != null && text.equals("boolean")) {
                                stateValueType = StateValueType.BOOLEAN;
                            } else {
                                throw new XMLStreamException(String.format("StateValueType [%s] not recognized", stateValueTypeVerbose));
                            }
                        }

                        ctx.variable.setStateValueType(stateValueType);

                        ctx.customProperties = ctx.variable.getCustomProperties();
                        text = reader.getAttributeValue("", "description");
                        if (!isNullOrEmpty(text)) {
                            ctx.variable.setDescription(text);
                        }
                        // The variable is attached to the node after all attributes are applied.
                        // It stays in ctx.variable, so its States and Value children fill it.
                        ctx.node.getVariables().add(ctx.variable);
                    } else if (tag != null && tag.equals("Node")) {
                        String anyTemporalVerbose = reader.getAttributeValue("", "temporalType");
                        // Temporal type defaults to CONTEMPORAL when missing; unknown words throw.
                        TemporalType anyTemporalType = TemporalType.CONTEMPORAL;
                        if (!isNullOrEmpty(anyTemporalVerbose)) {
                            text = anyTemporalVerbose;
                            if (text != null && text.equals("initial")) {
                                anyTemporalType = TemporalType.INITIAL;
                            } else if (text != null && text.equals("contemporal")) {
                                anyTemporalType = TemporalType.CONTEMPORAL;
                            } else if (text != null && text.equals("terminal")) {
                                anyTemporalType = TemporalType.TERMINAL;
                            } else if (text != null && text.equals("temporal")) {
                                anyTemporalType = TemporalType.TEMPORAL;
                            } else {
                                throw new XMLStreamException("Temporal type not recognized");
                            }
                        }
                        // From version 2 on, a node starts bare and receives its variables from
                        // Variable children. Older files wrap one implicit variable that later
                        // States elements fill through ctx.variable.
                        if (ctx.version >= 2) {
                            String variableCountAttribute = reader.getAttributeValue("", "variableCount");
                            if (!isNullOrEmpty(variableCountAttribute)) {
                                DatatypeConverter.parseInt(variableCountAttribute);
                            }
                            ctx.node = new Node();
                        } else {
                            ctx.variable = new Variable();
                            ctx.node = new Node(ctx.variable);
                        }
                        ctx.node.setTemporalType(anyTemporalType);

                        ctx.customProperties = ctx.node.getCustomProperties();

                        ctx.node.setName(reader.getAttributeValue("", "name"));
                        ctx.node.setDescription(reader.getAttributeValue("", "description"));

                        // When the node holds exactly one variable, as with the implicit variable
                        // of older files, that variable takes the node's name and description.
                        if (ctx.node.getVariables().size() == 1) {
                            ctx.node.getVariables().get(0).setName(ctx.node.getName());
                            ctx.node.getVariables().get(0).setDescription(ctx.node.getDescription());
                        }

                        // Missing bounds attributes stay 0, which matches the writer leaving out
                        // zero values.
                        double x = 0;
                        double y = 0;
                        double width = 0;
                        double height = 0;

                        text = reader.getAttributeValue("", "x");
                        if (!isNullOrEmpty(text)) {
                            x = DatatypeConverter.parseDouble(text);
                        }
                        text = reader.getAttributeValue("", "y");
                        if (!isNullOrEmpty(text)) {
                            y = DatatypeConverter.parseDouble(text);
                        }
                        text = reader.getAttributeValue("", "width");
                        if (!isNullOrEmpty(text)) {
                            width = DatatypeConverter.parseDouble(text);
                        }
                        text = reader.getAttributeValue("", "height");
                        if (!isNullOrEmpty(text)) {
                            height = DatatypeConverter.parseDouble(text);
                        }
                        ctx.node.setBounds(new Bounds(x, y, width, height));

                        // Nodes are appended in document order. Link from/to, Distribution nodeId
                        // and relatedNodeId are looked up by position in this list.
                        result.getNodes().add(ctx.node);
                    } else if (tag != null && tag.equals("Links")) {
                    } else if (tag != null && tag.equals("Link")) {
                        // from and to are required and must be positions of nodes already read.
                        int fromId = DatatypeConverter.parseInt(reader.getAttributeValue("", "from"));
                        int toId = DatatypeConverter.parseInt(reader.getAttributeValue("", "to"));
                        // temporalOrder defaults to 0 when missing.
                        int temporalOrder = 0;

                        text = reader.getAttributeValue("", "temporalOrder");
                        if (!isNullOrEmpty(text)) {
                            temporalOrder = DatatypeConverter.parseInt(text);
                        }

                        Link link = new Link(result.getNodes().get(fromId), result.getNodes().get(toId), temporalOrder);
                        link.setDescription(reader.getAttributeValue("", "description"));
                        // A missing noisyOrder leaves the link's own default. Only "ascending" and
                        // "descending" are accepted.
                        text = reader.getAttributeValue("", "noisyOrder");
                        if (!isNullOrEmpty(text)) {
                            if (text != null && text.equals("ascending")) {
                                link.setNoisyOrder(NoisyOrder.ASCENDING);
                            } else if (text != null && text.equals("descending")) {
                                link.setNoisyOrder(NoisyOrder.DESCENDING);
                            } else {
                                throw new XMLStreamException("Noisy order not recognised");
                            }
                        }
                        result.getLinks().add(link);
                        // The link's custom properties become the target until its
                        // CustomProperties end tag returns it to the network.
                        ctx.customProperties = link.getCustomProperties();
                    } else if (tag != null && tag.equals("Distributions")) {
                    } else if (tag != null && tag.equals("Distribution")) {
                        // nodeId is required. temporalOrder defaults to 0, relatedNodeId is
                        // optional, and kind defaults to probability. ctx.node is switched to the
                        // owning node so later children and the end tag use it. newDistribution
                        // supplies the empty distribution that the children fill.
                        int nodeId = DatatypeConverter.parseInt(reader.getAttributeValue("", "nodeId"));
                        int order = 0;
                        Node relatedNode = null;
                        text = reader.getAttributeValue("", "temporalOrder");
                        if (!isNullOrEmpty(text)) {
                            order = DatatypeConverter.parseInt(text);
                        }
                        text = reader.getAttributeValue("", "relatedNodeId");
                        if (!isNullOrEmpty(text)) {
                            int relatedNodeId = DatatypeConverter.parseInt(text);
                            relatedNode = result.getNodes().get(relatedNodeId);
                        }
                        NodeDistributionKind kind;
                        String verbose = reader.getAttributeValue("", "kind");
                        if (isNullOrEmpty(verbose)) {
                            kind = NodeDistributionKind.PROBABILITY;
                        } else if (verbose != null && verbose.equals("probability")) {
                            kind = NodeDistributionKind.PROBABILITY;
                        } else if (verbose != null && verbose.equals("experience")) {
                            kind = NodeDistributionKind.EXPERIENCE;
                        } else if (verbose != null && verbose.equals("fading")) {
                            kind = NodeDistributionKind.FADING;
                        } else {
                            throw new XMLStreamException(String.format("Kind [%s] not recognized", verbose));
                        }
                        ctx.distributionKind = kind;
                        ctx.node = result.getNodes().get(nodeId);
                        ctx.distributionKey = new NodeDistributionKey(order, relatedNode);
                        ctx.distribution = ctx.node.newDistribution(ctx.distributionKey, ctx.distributionKind);
                    } else if (tag != null && tag.equals("Data")) {
                        // Data and Table elements are read the same way.
                        readTable(reader, ctx);
                    } else if (tag != null && tag.equals("Table")) {
                        readTable(reader, ctx);
                    } else if (tag != null && tag.equals("Mean")) {
                        // Mean, Covariance and Weight assume the current distribution is a
                        // CLGaussian; the cast throws otherwise. Lists from a preceding
                        // SortedVariables element take precedence, and each null list falls back
                        // to the Gaussian's own order. The chosen lists tell the reader objects in
                        // which order the values appear in the text.
                        CLGaussian gaussian = (CLGaussian) ctx.distribution;

                        List<VariableContext> headContexts = ctx.headContexts;
                        if (headContexts == null) {
                            headContexts = gaussian.getSortedContinuousHead();
                        }
                        List<VariableContext> usedDiscrete = ctx.discreteContexts;
                        if (usedDiscrete == null) {
                            usedDiscrete = gaussian.getTable().getSortedVariables();
                        }

                        MeanReader meanReader = new MeanReader(gaussian, headContexts, usedDiscrete);
                        meanReader.read(reader, ctx.node);
                    } else if (tag != null && tag.equals("Covariance")) {
                        // Uses the same fallback of head and discrete orders as Mean.
                        CLGaussian gaussian = (CLGaussian) ctx.distribution;

                        List<VariableContext> headContexts = ctx.headContexts;
                        if (headContexts == null) {
                            headContexts = gaussian.getSortedContinuousHead();
                        }

                        List<VariableContext> usedDiscrete = ctx.discreteContexts;
                        if (usedDiscrete == null) {
                            usedDiscrete = gaussian.getTable().getSortedVariables();
                        }

                        CovarianceReader covarianceReader = new CovarianceReader(gaussian, headContexts, usedDiscrete);
                        covarianceReader.read(reader, ctx.node);
                    } else if (tag != null && tag.equals("Weight")) {
                        // Weight also needs the tail order, because weights are indexed by head
                        // and tail.
                        CLGaussian gaussian = (CLGaussian) ctx.distribution;

                        List<VariableContext> headContexts = ctx.headContexts;
                        if (headContexts == null) {
                            headContexts = gaussian.getSortedContinuousHead();
                        }
                        List<VariableContext> tailContexts = ctx.tailContexts;
                        if (tailContexts == null) {
                            tailContexts = gaussian.getSortedContinuousTail();
                        }
                        List<VariableContext> usedDiscrete = ctx.discreteContexts;
                        if (usedDiscrete == null) {
                            usedDiscrete = gaussian.getTable().getSortedVariables();
                        }

                        WeightReader weightReader = new WeightReader(gaussian, headContexts, tailContexts, usedDiscrete);
                        weightReader.read(reader, ctx.node);
                    } else if (tag != null && tag.equals("SortedVariables")) {
                        // Empty lists that the following VariableContext elements fill. Once
                        // non-null, they override the distribution's own order for the rest of
                        // this Distribution.
                        ctx.discreteContexts = new ArrayList<VariableContext>();
                        ctx.headContexts = new ArrayList<VariableContext>();
                        ctx.tailContexts = new ArrayList<VariableContext>();
                    } else if (tag != null && tag.equals("VariableOrder")) {
                        // Sets the lists back to null so that the distribution's own sorted order
                        // is used.
                        ctx.discreteContexts = null;
                        ctx.headContexts = null;
                        ctx.tailContexts = null;
                    } else if (tag != null && tag.equals("VariableContext")) {
                        // variableId is a position in the network's variable list, and headTail
                        // must be "head" or "tail". time is optional. A SortedVariables element
                        // must come first because the lists below must be non-null.
                        String variableIndexText = reader.getAttributeValue("", "variableId");
                        int variableIndex = DatatypeConverter.parseInt(variableIndexText);
                        Variable variable = result.getVariables().get(variableIndex);

                        HeadTail headTail = HeadTail.HEAD;
                        String headTailVerbose = reader.getAttributeValue("", "headTail");
                        if (headTailVerbose != null && headTailVerbose.equals("head")) {
                            headTail = HeadTail.HEAD;
                        } else if (headTailVerbose != null && headTailVerbose.equals("tail")) {
                            headTail = HeadTail.TAIL;
                        } else {
                            throw new XMLStreamException("HeadTail type not recognized");
                        }
                        Integer time = null;
                        String timeText = reader.getAttributeValue("", "time");
                        if (!isNullOrEmpty(timeText)) {
                            time = DatatypeConverter.parseInt(timeText);
                        }

                        VariableContext vc = new VariableContext(variable, time, headTail);
                        // Discrete variables go to the discrete list whatever their head/tail
                        // role; continuous ones are split between head and tail lists.
                        if (variable.getValueType() == VariableValueType.DISCRETE) {
                            ctx.discreteContexts.add(vc);
                        } else if (headTail == HeadTail.HEAD) {
                            ctx.headContexts.add(vc);
                        } else {
                            ctx.tailContexts.add(vc);
                        }
                    } else if (tag != null && tag.equals("OrderItem")) {
                    }
                    break; // XMLEvent.START_ELEMENT

                case XMLEvent.END_ELEMENT:
                    tag = reader.getLocalName();
                    // A state is added to its collection only at its end tag, after its Value and
                    // custom properties have been read.
                    if (tag != null && tag.equals("State")) {
                        ctx.states.add(ctx.state);
                        ctx.state = null;
                    } else if (tag != null && tag.equals("States")) {
                        ctx.states = null;
                    } else if (tag != null && tag.equals("Distribution")) {
                        // The filled distribution is stored under its key and kind. The context
                        // lists and kind are then reset so the next Distribution starts from the
                        // defaults.
                        ctx.node.getDistributions().set(ctx.distributionKey, ctx.distributionKind, ctx.distribution);
                        ctx.discreteContexts = null;
                        ctx.headContexts = null;
                        ctx.tailContexts = null;
                        ctx.distributionKind = NodeDistributionKind.PROBABILITY;
                    } else if (tag != null && tag.equals("CustomProperties")) {
                        // Moves the property target one level up: state to its variable, variable
                        // to the current node, and node, link or node group to the network. The
                        // network stays as it is, and any other owner throws. The state case uses
                        // ctx.states, which is still set because the States element has not ended.
                        if (ctx.customProperties.getOwner() instanceof State) {
                            ctx.customProperties = ctx.states.getVariable().getCustomProperties();
                        } else if (ctx.customProperties.getOwner() instanceof Variable) {
                            ctx.customProperties = ctx.node.getCustomProperties();
                        } else if (ctx.customProperties.getOwner() instanceof Node) {
                            ctx.customProperties = result.getCustomProperties();
                        } else if (ctx.customProperties.getOwner() instanceof Link) {
                            ctx.customProperties = result.getCustomProperties();
                        } else if (ctx.customProperties.getOwner() instanceof NodeGroup) {
                            ctx.customProperties = result.getCustomProperties();
                        } else if (ctx.customProperties.getOwner() instanceof Network) {
                        } else {
                            throw new IllegalStateException("Unexpected custom properties owner");
                        }
                    }
                    break; // XMLEvent.END_ELEMENT
            }
        }  // while

    }

    /**
     * Missing or empty attributes throw XMLStreamException naming the attribute, so the caller
     * never parses a null.
     */
    private static double readRequiredDouble(XMLStreamReader reader, String attributeName) throws XMLStreamException {
        String text = reader.getAttributeValue("", attributeName);
        if (isNullOrEmpty(text)) {
            throw new XMLStreamException(String.format("[%s] attribute expected", attributeName));
        }
        return DatatypeConverter.parseDouble(text);
    }

    /**
     * The count attribute must equal the size of the distribution's table, otherwise an
     * XMLStreamException names the node. A count of 0 reads no values. Values are taken in the
     * order of the SortedVariables discrete list if one was given, else in the table's own sorted
     * variable order.
     */
    private static void readTable(XMLStreamReader reader, NetworkSerializer ctx) throws XMLStreamException {
        Node node = ctx.node;
        Table tableData = ctx.distribution.getTable();
        List<VariableContext> usedDiscrete = ctx.discreteContexts;
        int count = DatatypeConverter.parseInt(reader.getAttributeValue("", "count"));

        if (tableData.size() != count) {
            throw new XMLStreamException(new StringBuilder().append("Invalid number of table values for node [").append(node.getName()).append("]").toString());
        }

        if (count > 0) {
            TableIterator iterator = new TableIterator(tableData, usedDiscrete == null ? tableData.getSortedVariables() : usedDiscrete);
            TableReader tableReader = new TableReader(iterator, count);
            tableReader.read(reader, node);
        }
    }

    /**
     * Starts custom properties at the network level, because CustomProperty elements directly
     * under Network belong to it.
     */
    public NetworkSerializer(Network network) {
        this.network = network;
        customProperties = network.getCustomProperties();
    }

    /**
     * Writes the whole network to writer as one document. Attributes equal to the reader's
     * defaults are left out: CONTEMPORAL, zero bounds, PROBABILITY kind, NONE state value type,
     * temporal order 0 and ascending noisy order. nodeCount, linkCount, variableCount, in, out and
     * the Variable id are written but readNetwork does not read them.
     */
    public static void writeNetwork(Network network, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartDocument("utf-8", "1.0");

        writer.writeStartElement("Network");
        writer.writeAttribute("version", DatatypeConverter.printDouble(7.2));

        if (!isNullOrEmpty(network.getName())) {
            writer.writeAttribute("name", network.getName());
        }
        if (!isNullOrEmpty(network.getDescription())) {
            writer.writeAttribute("description", network.getDescription());
        }

        writer.writeAttribute("nodeCount", DatatypeConverter.printInt(network.getNodes().size()));
        writer.writeAttribute("linkCount", DatatypeConverter.printInt(network.getLinks().size()));
        writer.writeAttribute("variableCount", DatatypeConverter.printInt(network.getVariables().size()));

        writeCustomProperties(writer, network.getCustomProperties());

        NetworkNodeGroupCollection networkNodeGroups = network.getNodeGroups();

        // The NetworkNodeGroups block is written only when groups exist, and before Nodes.
        if (networkNodeGroups.size() != 0) {
            writer.writeStartElement("NetworkNodeGroups");
            for (NodeGroup networkNodeGroup : networkNodeGroups) {
                writer.writeStartElement("NetworkNodeGroup");
                writer.writeAttribute("name", networkNodeGroup.getName());
                if (networkNodeGroup.getDescription() != null) {
                    writer.writeAttribute("description", networkNodeGroup.getDescription());
                }
                writeCustomProperties(writer, networkNodeGroup.getCustomProperties());
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }

        writer.writeStartElement("Nodes");

        writer.writeAttribute("count", DatatypeConverter.printInt(network.getNodes().size()));

        for (Node node : network.getNodes()) {

            writer.writeStartElement("Node");
            writer.writeAttribute("id", DatatypeConverter.printInt(node.getIndex()));
            writer.writeAttribute("in", DatatypeConverter.printInt(node.getLinksIn().size()));
            writer.writeAttribute("out", DatatypeConverter.printInt(node.getLinksOut().size()));
            writer.writeAttribute("variableCount", DatatypeConverter.printInt(node.getVariables().size()));

            if (!isNullOrEmpty(node.getName())) {
                writer.writeAttribute("name", node.getName());
            }
            if (!isNullOrEmpty(node.getDescription())) {
                writer.writeAttribute("description", node.getDescription());
            }
            // CONTEMPORAL is left out because the reader uses it when temporalType is missing.
            switch (node.getTemporalType()) {
                case CONTEMPORAL:
                    break;
                case TERMINAL:
                    writer.writeAttribute("temporalType", "terminal");
                    break;
                case TEMPORAL:
                    writer.writeAttribute("temporalType", "temporal");
                    break;
                case INITIAL:
                    writer.writeAttribute("temporalType", "initial");
                    break;
            }

            Bounds bounds = node.getBounds();
            if (bounds.getX() != 0.0) {
                writer.writeAttribute("x", DatatypeConverter.printDouble(bounds.getX()));
            }
            if (bounds.getY() != 0.0) {
                writer.writeAttribute("y", DatatypeConverter.printDouble(bounds.getY()));
            }
            if (bounds.getWidth() != 0.0) {
                writer.writeAttribute("width", DatatypeConverter.printDouble(bounds.getWidth()));
            }
            if (bounds.getHeight() != 0.0) {
                writer.writeAttribute("height", DatatypeConverter.printDouble(bounds.getHeight()));
            }

            // Per node the order is custom properties, group names, distribution options, then
            // variables.
            writeCustomProperties(writer, node.getCustomProperties());

            NodeGroupCollection groups = node.getGroups();
            if (groups.size() != 0) {
                writer.writeStartElement("NodeGroups");
                for (String name : groups) {
                    writer.writeStartElement("NodeGroup");
                    writer.writeAttribute("name", name);
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            // writeEmptyElement still accepts attributes until the next write call, so the options
            // attributes below belong to this element. hasZeroIntercepts is written only when
            // true. Among noisy types other than NONE, only NOISY_OR_MAX can be written; any other
            // throws.
            writer.writeEmptyElement("NodeDistributionOptions");

            if (node.getDistributionOptions().getHasZeroIntercepts()) {
                writer.writeAttribute("hasZeroIntercepts", DatatypeConverter.printBoolean(node.getDistributionOptions().getHasZeroIntercepts()));
            }
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                switch (node.getDistributionOptions().getNoisyType()) {
                    case NOISY_OR_MAX:
                        writer.writeAttribute("noisyType", "noisyOrMax");
                        break;
                    default:
                        throw new UnsupportedOperationException(String.format("Noisy node type [%s] not recognized.", node.getDistributionOptions().getNoisyType()));
                }
            }

            for (Variable variable : node.getVariables()) {
                // Variable
                writer.writeStartElement("Variable");
                writer.writeAttribute("id", DatatypeConverter.printInt(variable.getIndex()));
                if (!isNullOrEmpty(variable.getName())) {
                    writer.writeAttribute("name", variable.getName());
                }
                if (!isNullOrEmpty(variable.getDescription())) {
                    writer.writeAttribute("description", variable.getDescription());
                }
                switch (variable.getValueType()) {
                    case DISCRETE:
                        writer.writeAttribute("valueType", "discrete");
                        break;
                    case CONTINUOUS:
                        writer.writeAttribute("valueType", "continuous");
                        break;
                    default:
                        throw new UnsupportedOperationException("Variable value type not recognized.");
                }

                // PROBABILITY is left out as the reader's default, so only utility and decision
                // are written.
                if (variable.getKind() != VariableKind.PROBABILITY) {
                    String verbose;
                    switch (variable.getKind()) {
                        case PROBABILITY:
                            verbose = "probability";
                            break;
                        case UTILITY:
                            verbose = "utility";
                            break;
                        case DECISION:
                            verbose = "decision";
                            break;
                        default:
                            throw new UnsupportedOperationException();
                    }
                    writer.writeAttribute("kind", verbose);
                }

                // NONE is left out; the other three words match what the Variable branch of
                // readNetwork accepts.
                if (variable.getStateValueType() != StateValueType.NONE) {
                    switch (variable.getStateValueType()) {
                        case NONE:
                            // don't write anything
                            break;

                        case BOOLEAN:
                            writer.writeAttribute("stateValueType", "boolean");
                            break;

                        case INTEGER:
                            writer.writeAttribute("stateValueType", "integer");
                            break;

                        case DOUBLE_INTERVAL:
                            writer.writeAttribute("stateValueType", "doubleInterval");
                            break;

                        default:
                            throw new UnsupportedOperationException("State value type not recognized");
                    }
                }

                if (variable.getValueType() == VariableValueType.DISCRETE) {
                    writer.writeAttribute("states", DatatypeConverter.printInt(variable.getStates().size()));
                }

                writeCustomProperties(writer, variable.getCustomProperties());

                // Only discrete variables get a States block; continuous variables have no states
                // in the output.
                if (variable.getValueType() == VariableValueType.DISCRETE) {
                    StateCollection states = variable.getStates();
                    writer.writeStartElement("States");
                    writer.writeAttribute("count", DatatypeConverter.printInt(states.size()));
                    for (State state : states) {
                        writer.writeStartElement("State");
                        // description is optional
                        if (!isNullOrEmpty(state.getName())) {
                            writer.writeAttribute("name", state.getName());
                        }
                        if (!isNullOrEmpty(state.getDescription())) {
                            writer.writeAttribute("description", state.getDescription());
                        }

                        // A state without a value gets no Value element.
                        if (state.getValue() != null) {
                            writeStateValue(writer, state.getValue());
                        }

                        writeCustomProperties(writer, state.getCustomProperties());
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }
                // end variable
                writer.writeEndElement();
            }

            // end node
            writer.writeEndElement();
        } // node

        writer.writeEndElement();

        // Now links
        writer.writeStartElement("Links");

        NetworkLinkCollection links = network.getLinks();
        writer.writeAttribute("count", DatatypeConverter.printInt(links.size()));

        // Links are written with the positions of their end nodes, which the reader resolves
        // against its node list.
        for (Link link : links) {
            // Link
            writer.writeStartElement("Link");
            writer.writeAttribute("id", DatatypeConverter.printInt(link.getIndex()));
            writer.writeAttribute("from", DatatypeConverter.printInt(link.getFrom().getIndex()));
            writer.writeAttribute("to", DatatypeConverter.printInt(link.getTo().getIndex()));
            if (link.getTemporalOrder() != 0) {
                writer.writeAttribute("temporalOrder", DatatypeConverter.printInt(link.getTemporalOrder()));
            }
            if (!isNullOrEmpty(link.getDescription())) {
                writer.writeAttribute("description", link.getDescription());
            }
            // ASCENDING writes nothing and DESCENDING writes "descending"; any other order throws.
            switch (link.getNoisyOrder()) {
                case ASCENDING:
                    // default so don't write out anything
                    break;
                case DESCENDING:
                    writer.writeAttribute("noisyOrder", "descending");
                    break;
                default:
                    throw new XMLStreamException("NoisyOrder not supported");
            }
            writeCustomProperties(writer, link.getCustomProperties());
            writer.writeEndElement();
        } // link

        writer.writeEndElement();

        writer.writeStartElement("Distributions");
        // Now distributions
        for (Node node : network.getNodes()) {
            for (Map.Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet()) {
                if (node.getDistributions().canUpdate(entry.getKey())) {
                    // Probability
                    writeDistribution(writer, node.getIndex(), node.getDistributions().get(entry.getKey()), entry.getKey(), NodeDistributionKind.PROBABILITY);
                    // Experience
                    writeDistribution(writer, node.getIndex(), node.getDistributions().get(entry.getKey(), NodeDistributionKind.EXPERIENCE), entry.getKey(), NodeDistributionKind.EXPERIENCE);
                    // Fading
                    writeDistribution(writer, node.getIndex(), node.getDistributions().get(entry.getKey(), NodeDistributionKind.FADING), entry.getKey(), NodeDistributionKind.FADING);
                }
            }
        }

        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    /**
     * Nothing is written for an empty collection. name is always written; value and description
     * only when non-null.
     */
    private static void writeCustomProperties(XMLStreamWriter writer, CustomPropertyCollection customProperties) throws XMLStreamException {
        if (customProperties.size() == 0) {
            return;
        }
        writer.writeStartElement("CustomProperties");
        for (CustomProperty customProperty : customProperties) {
            writer.writeStartElement("CustomProperty");

            writer.writeAttribute("name", customProperty.getName());
            if (customProperty.getValue() != null) {
                writer.writeAttribute("value", customProperty.getValue());
            }
            if (customProperty.getDescription() != null) {
                writer.writeAttribute("description", customProperty.getDescription());
            }

            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * An Interval becomes a nested Interval element with Double bounds and "open"/"closed" end
     * points. Doubles, integers, booleans and strings become element text, and any other type
     * throws XMLStreamException.
     */
    private static void writeStateValue(XMLStreamWriter writer, Object value) throws XMLStreamException {
        writer.writeStartElement("Value");
        if (value instanceof Interval) {
            Interval<?> interval = (Interval<?>) value;
            writer.writeStartElement("Interval");
            writer.writeAttribute("min", DatatypeConverter.printDouble((Double) interval.getMinimum()));
            writer.writeAttribute("max", DatatypeConverter.printDouble((Double) interval.getMaximum()));
            writer.writeAttribute("minEndPoint", interval.getMinimumEndPoint() == IntervalEndPoint.OPEN ? "open" : "closed");
            writer.writeAttribute("maxEndPoint", interval.getMaximumEndPoint() == IntervalEndPoint.OPEN ? "open" : "closed");
            writer.writeEndElement();
        } else if (value instanceof Double) {
            writer.writeCharacters(DatatypeConverter.printDouble((Double) value));
        } else if (value instanceof Integer) {
            writer.writeCharacters(DatatypeConverter.printInt((Integer) value));
        } else if (value instanceof Boolean) {
            writer.writeCharacters(DatatypeConverter.printBoolean((Boolean) value));
        } else if (value instanceof String) {
            writer.writeCharacters((String) value);
        } else {
            throw new XMLStreamException(String.format("State value [%s] could not be saved", value));
        }
        writer.writeEndElement();
    }

    /**
     * A null distribution writes nothing. The type attribute is "clgaussian" for CLGaussian and
     * "table" otherwise. The SortedVariables block is always written, before the values.
     */
    private static void writeDistribution(XMLStreamWriter writer, int nodeIndex, Distribution distribution, NodeDistributionKey key, NodeDistributionKind kind) throws XMLStreamException {
        if (distribution == null) {
            return;
        }

        CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
        Table dataTable = distribution.getTable();

        writer.writeStartElement("Distribution");
        writer.writeAttribute("nodeId", DatatypeConverter.printInt(nodeIndex));
        switch (kind) {
            case EXPERIENCE:
                writer.writeAttribute("kind", "experience");
                break;
            case PROBABILITY:
                break;
            case FADING:
                writer.writeAttribute("kind", "fading");
                break;
            default:
                throw new XMLStreamException(String.format("Kind [%s] not recognized", kind));
        }
        int temporalOrder = key.getOrder();
        if (temporalOrder != 0) {
            writer.writeAttribute("temporalOrder", DatatypeConverter.printInt(temporalOrder));
        }
        Node relatedNode = key.getRelatedNode();
        if (relatedNode != null) {
            writer.writeAttribute("relatedNodeId", DatatypeConverter.printInt(key.getRelatedNode().getIndex()));
        }

        if (gaussian != null) {
            writer.writeAttribute("type", "clgaussian");
        } else {
            writer.writeAttribute("type", "table");
        }

        writeSortedVariables(writer, distribution.getSortedVariables());

        // The Table element is left out only for a probability distribution whose table has no
        // sorted variables. Values are separated by single spaces, and count equals the table
        // size, which readTable checks.
        if (dataTable.getSortedVariables().size() > 0 || kind != NodeDistributionKind.PROBABILITY) {
            writer.writeStartElement("Table");
            int n = dataTable.size();
            writer.writeAttribute("count", DatatypeConverter.printInt(n));

            for (int i = 0; i < n; i++) {
                if (i != 0) {
                    writer.writeCharacters(" ");
                }
                writer.writeCharacters(DatatypeConverter.printDouble(dataTable.get(i)));
            }
            writer.writeEndElement();
        }

        if (gaussian != null) {
            // Means are written row by row, with all heads of one row together. Example: 2 rows
            // and 2 heads give mean(0,0) mean(0,1) mean(1,0) mean(1,1).
            int headCount = gaussian.getSortedContinuousHead().size();
            int tailCount = gaussian.getSortedContinuousTail().size();
            int rows = gaussian.getTable().size();

            {
                writer.writeStartElement("Mean");
                boolean first = true;
                for (int row = 0; row < rows; row++) {
                    for (int head = 0; head < headCount; head++) {
                        if (first) {
                            first = false;
                        } else {
                            writer.writeCharacters(" ");
                        }
                        writer.writeCharacters(DatatypeConverter.printDouble(gaussian.getMean(row, head)));
                    }
                }

                writer.writeEndElement();
            }
            {
                // Only the upper triangle with the diagonal is written: headCount*(headCount+1)/2
                // values per row. Example: 3 heads give (0,0) (0,1) (0,2) (1,1) (1,2) (2,2).
                writer.writeStartElement("Covariance");
                boolean first = true;
                for (int row = 0; row < rows; row++) {
                    for (int head1 = 0; head1 < headCount; head1++) {
                        for (int head2 = head1; head2 < headCount; head2++) {
                            if (first) {
                                first = false;
                            } else {
                                writer.writeCharacters(" ");
                            }
                            writer.writeCharacters(DatatypeConverter.printDouble(gaussian.getCovariance(row, head1, head2)));
                        }
                    }
                }
                writer.writeEndElement();
            }

            // Weight is written only when there are tail variables. The order is row, then head,
            // then tail, giving rows*headCount*tailCount values.
            if (tailCount > 0) {
                writer.writeStartElement("Weight");
                boolean first = true;
                for (int row = 0; row < rows; row++) {
                    for (int head = 0; head < headCount; head++) {
                        for (int tail = 0; tail < tailCount; tail++) {
                            if (first) {
                                first = false;
                            } else {
                                writer.writeCharacters(" ");
                            }
                            writer.writeCharacters(DatatypeConverter.printDouble(gaussian.getWeight(row, head, tail)));
                        }
                    }
                }
                writer.writeEndElement();
            }
        }

        writer.writeEndElement();
    }

    /**
     * Each context becomes an empty VariableContext element with the variable's index and
     * head/tail role. time is written only when not null, matching the reader's optional time.
     */
    private static void writeSortedVariables(XMLStreamWriter writer, VariableContextCollection contexts) throws XMLStreamException {
        writer.writeStartElement("SortedVariables");

        for (int i = 0; i < contexts.size(); i++) {
            VariableContext context = contexts.get(i);
            Integer time = context.getTime();
            writer.writeEmptyElement("VariableContext");
            writer.writeAttribute("variableId", DatatypeConverter.printInt(context.getVariable().getIndex()));
            writer.writeAttribute("headTail", context.isHead() ? "head" : "tail");
            if (time != null) {
                writer.writeAttribute("time", DatatypeConverter.printInt(time));
            }
        }

        writer.writeEndElement();
    }

    /**
     * Builds a label with head variables first, then " | " and tail variables. Continuous names
     * are wrapped in parentheses and a time is added in brackets. Example: discrete head A and
     * continuous tail X at time 1 give "A | (X)[1]". With no heads " -" stands in for them, so
     * tail B alone gives " - | B". alwaysShowBar is false, so the bar appears only when tails
     * exist.
     */
    public static String describeVariables(Distribution distribution, boolean allowVerticalBar) {
        List<VariableContext> usedVariables = distribution.getSortedVariables();
        boolean alwaysShowBar = false;
        StringBuilder b = new StringBuilder();
        int headCount = appendVariables(b, usedVariables, HeadTail.HEAD);
        if (headCount == 0) {
            // check none isn't implied
            b.append(" -");
        }

        int tailCount = usedVariables.size() - headCount;
        if (alwaysShowBar || tailCount > 0) {
            b.append(" | ");
            appendVariables(b, usedVariables, HeadTail.TAIL);
            if (tailCount == 0) {
                // none is explicit here
                b.append("- ");
            }
        }
        return b.toString();
    }

    /**
     * Appends, comma-separated, only the contexts whose role equals headTail, and returns how many
     * it appended; describeVariables derives the tail count from it.
     */
    private static int appendVariables(StringBuilder sb, List<VariableContext> variableContexts, HeadTail headTail) {
        boolean first = true;
        int count = 0;
        for (int i = 0; i < variableContexts.size(); i++) {
            if (variableContexts.get(i).getHeadTail() == headTail) {

                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                Variable variable = variableContexts.get(i).getVariable();
                if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                    sb.append("(");
                }
                sb.append(variable.getName());
                if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                    sb.append(")");
                }
                ++count;
                Integer time = variableContexts.get(i).getTime();
                if (time != null) {
                    sb.append("[");
                    sb.append((int) time);
                    sb.append("]");
                }
            }
        }
        return count;
    }

    /**
     * Throws only when License.getIsExpress() is true and temporal is false; up to 30 variables
     * are allowed and 31 is refused.
     */
    static void checkExpressLimit(int usedVariables, boolean temporal) {
        if (License.getIsExpress()) {
            if (!temporal) {
                if (usedVariables > 30) {
                    throw new IllegalStateException(String.format("The Express edition limits the number of variables in a network to %d.", 30));
                }
            }
        }
    }

    /**
     * Euclid's loop leaves the greatest common divisor in gcd. Example lcm(4, 6): the remainders
     * 4, 2, 0 leave gcd 2, then 4 / 2 * 6 = 12. Dividing before multiplying keeps the intermediate
     * value smaller. With b = 0 the result is 0, and with both 0 the division throws
     * ArithmeticException.
     */
    public static long lcm(long a, long b) {
        // greatest common divisor by Euclid's algorithm
        long gcd = a;
        long remainder;
        for (long divisor = b; divisor != 0L; divisor = remainder) {
            remainder = gcd % divisor;
            gcd = divisor;
        }
        return a / gcd * b;
    }

    /**
     * The end point is required. A missing attribute or any word other than "open" or "closed"
     * throws.
     */
    static IntervalEndPoint readEndPoint(XMLStreamReader reader, String attributeName) throws XMLStreamException {
        String endPointVerbose;
        endPointVerbose = reader.getAttributeValue("", attributeName);
        if (endPointVerbose != null && endPointVerbose.equals("open")) {
            return IntervalEndPoint.OPEN;
        } else if (endPointVerbose != null && endPointVerbose.equals("closed")) {
            return IntervalEndPoint.CLOSED;
        } else {
            throw new XMLStreamException("End point missing or incorrectly specified for interval");
        }
    }

    /**
     * Unboxes each element, so a null entry throws NullPointerException.
     */
    public static double[] toDoubleArray(List<Double> list) {
        double[] array = new double[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * The \A delimiter matches only at the start of input, so the single token is the whole
     * stream; an empty stream gives "". The stream is closed after reading, and an IOException
     * from closing is rethrown unchecked.
     */
    public static String readAllText(InputStream inputStream, String charsetName) {
        try {
            Scanner scanner = new Scanner(inputStream, charsetName).useDelimiter("\\A");
            String result = scanner.hasNext() ? scanner.next() : "";
            inputStream.close();
            return result;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static boolean isNullOrEmpty(String text) {
        return (text == null || text.isEmpty());
    }

    public static boolean isNegativeInfinity(double value) {
        return (Double.NEGATIVE_INFINITY == value);
    }

    /**
     * Packs a variable and a time into one int: index + time * timeSlice. Example: index 2, time 3
     * and timeSlice 10 give 32. With a null time it is the plain index. Results stay distinct as
     * long as every index is below timeSlice.
     */
    public static int contextIndex(Variable variable, Integer time, int timeSlice) {
        int result = variable.getIndex();
        if (time != null) {
            result = result + time * timeSlice;
        }
        return result;
    }

    /**
     * Same packing for nodes. isTemporallyValid uses it as the key of each node/time context.
     */
    public static int contextIndex(Node node, Integer time, int timeSlice) {
        int result = node.getIndex();
        if (time != null) {
            result = result + time * timeSlice;
        }
        return result;
    }

    /**
     * Plain triple-loop product of an aRows by aColumns matrix and a bRows by bColumns matrix,
     * with rows assumed to be of equal length. Mismatched inner sizes throw IllegalStateException.
     * Example: a 2x3 times a 3x4 gives a new 2x4 array. An empty outer array throws on a[0].
     */
    public static double[][] multiply(double[][] a, double[][] b) {
        int aRows = a.length;
        int aColumns = a[0].length;
        int bRows = b.length;
        int bColumns = b[0].length;

        if (aColumns != bRows) {
            throw new IllegalStateException();
        }
        double[][] C = new double[aRows][];
        for (int i = 0; i < aRows; i++) {
            C[i] = new double[bColumns];
            for (int j = 0; j < bColumns; j++) {
                C[i][j] = 0.0;
                for (int k = 0; k < aColumns; k++) {
                    C[i][j] = C[i][j] + a[i][k] * b[k][j];
                }
            }
        }
        return C;
    }

    /**
     * Takes hasZeroIntercepts from the node's own distribution options.
     */
    public static void validateDistribution(Node node, Distribution distribution, NodeDistributionKind kind) {
        validateDistribution(node, distribution, kind, node.getDistributionOptions().getHasZeroIntercepts());
    }

    /**
     * Experience values must be at least 0, and fading values must lie in (0, 1]. Probability
     * tables are skipped when the node has any utility variable; otherwise every set of
     * conditional values must sum to 1 within 1e-5. For a CLGaussian the Gaussian part is then
     * checked in every case. Failures throw InvalidNetworkException.
     */
    public static void validateDistribution(Node node, Distribution distribution, NodeDistributionKind kind, boolean hasZeroIntercepts) {

        Table table = distribution.getTable();
        validation:
        if (kind == NodeDistributionKind.EXPERIENCE || kind == NodeDistributionKind.FADING) {
            for (int i = 0; i < table.size(); i++) {
                double value = table.get(i);
                if (kind == NodeDistributionKind.EXPERIENCE) {
                    if (value < 0) {
                        throw new InvalidNetworkException("Experience tables cannot contain negative values");
                    }
                } else if (kind == NodeDistributionKind.FADING) {
                    if (value <= 0 || value > 1) {
                        throw new InvalidNetworkException("Fading table values must be positive and less than or equal to 1.");
                    }
                } else {
                    throw new IllegalStateException();
                }
            }
        } else {
            // Verify that tables contain valid probabilities
            // Split up values by probability sets and check each sum to one.
            boolean hasUtility = false;
            for (Variable variable : node.getVariables()) {
                if (variable.getKind() == VariableKind.UTILITY) {
                    hasUtility = true;
                    break;
                }
            }
            if (hasUtility) {
                break validation;
            }
            // A one-entry table is a single set, so its one value must be 1.
            if (table.size() == 1) {
                checkSumsToOne(table.get(0), node.getName());
            } else {
                final List<Variable> discreteVariables = new ArrayList<Variable>();
                for (Variable variable : node.getVariables()) {
                    if (variable.getValueType() == VariableValueType.DISCRETE) {
                        discreteVariables.add(variable);
                    }
                }
                int tableSize = table.size();
                // With no discrete variables in the node, each entry is its own set and must be 1
                // by itself.
                if (discreteVariables.size() == 0) {
                    for (int i = 0; i < tableSize; i++) {
                        double value = table.get(i);
                        checkSumsToOne(value, node.getName());
                    }
                } else {
                    boolean isNoisyNode = node.getDistributionOptions().getNoisyType() != NoisyType.NONE;
                    if (discreteVariables.size() == 1 && !isNoisyNode) {
                        Variable singleVariable = discreteVariables.get(0);
                        // For one discrete variable, the table is walked with strides. Example: 12
                        // entries, 3 states, repeat 2 give subTables 4 and blocks 2. Block 0 sums
                        // entries 0,2,4 and 1,3,5; blockStart then moves to 6 for 6,8,10 and
                        // 7,9,11. repeat is the step between consecutive states of the variable.
                        Integer time = defaultTime(singleVariable);
                        int variableIndex = table.getSortedVariables().indexOf(singleVariable, time);
                        int numberOfStates = singleVariable.getStates().size();
                        int repeat = table.stateRepeat(variableIndex);
                        int subTables = tableSize / numberOfStates;
                        int blocks = subTables / repeat;

                        int blockStart = 0;
                        for (int block = 0; block < blocks; ++block) {
                            int position = blockStart;
                            for (int offset = 0; offset < repeat; ++offset, ++position) {
                                double total = 0;
                                int staters = position;
                                for (int stateCounter = 0; stateCounter < numberOfStates; ++stateCounter, staters += repeat) {
                                    total += table.get(staters);
                                }
                                checkSumsToOne(total, node.getName());
                            }
                            blockStart += repeat * numberOfStates;
                        }
                    } else {
                        // The parent contexts come first and the node's own discrete variables are
                        // appended last as heads. The iterator therefore runs through all states
                        // of the node for one parent combination before moving on. subTableSize is
                        // the product of the node's state counts: 2 and 3 states give sets of 6.
                        List<VariableContext> usedDiscrete = collectParentContexts(node, table);

                        int subTableSize = 1;
                        for (Variable variable : node.getVariables()) {
                            if (variable.getValueType() == VariableValueType.DISCRETE) {
                                subTableSize *= variable.getStates().size();
                                usedDiscrete.add(new VariableContext(variable, defaultTime(variable), HeadTail.HEAD));
                            }
                        }

                        TableIterator iterator = new TableIterator(table, usedDiscrete);
                        int subTables = table.size() / subTableSize;

                        for (int subTableCount = 0; subTableCount < subTables; ++subTableCount) {
                            double total = 0;
                            for (int p = 0; p < subTableSize; ++p) {
                                total += iterator.getValue();
                                iterator.increment();
                            }

                            checkSumsToOne(total, node.getName());
                        }

                        // The noisy reference-state check needs more than one parent combination;
                        // with a single set it is skipped.
                        if (isNoisyNode && subTables > 1) {
                            validateNoisy(table, node, usedDiscrete);
                        }
                    }
                }
            }
        }

        CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
        if (gaussian != null) {
            validateGaussian(node.getName(), gaussian, hasZeroIntercepts);
        }
    }

    /**
     * For each row: when hasZeroIntercepts is set and tail variables exist, every mean must be
     * exactly 0, otherwise InvalidNetworkException is thrown. Each row is then checked by the
     * Gaussian itself with a positive definite covariance required.
     */
    private static void validateGaussian(String nodeName, CLGaussian gaussian, boolean hasZeroIntercepts) {
        int rows = gaussian.getTable().size();

        for (int row = 0; row < rows; row++) {
            int headCount = gaussian.getSortedContinuousHead().size();
            int tailCount = gaussian.getSortedContinuousTail().size();

            if (hasZeroIntercepts && tailCount > 0) {
                // zero intercepts require zero means
                for (int head = 0; head < headCount; ++head) {
                    if (gaussian.getMean(row, head) != 0) {
                        throw new InvalidNetworkException(String.format("Distribution is invalid for node [%s]. Non zero intercept detected for node with HasZeroIntercepts set to true.", nodeName));
                    }
                }
            }
            boolean requirePositiveDefinite = true;
            gaussian.validate(row, nodeName, requirePositiveDefinite);
        }
    }

    private static void checkSumsToOne(double total, String nodeName) {
        // A sum passes when it differs from 1 by at most 1e-5: 0.99999 passes and 0.9999 fails.
        final double tolerance = 1e-5;
        if (Math.abs(1 - total) > tolerance) {
            throw new InvalidNetworkException(String.format("Distribution is invalid for node [%s].  Each set of conditional values must sum to 1; found sum equal to %f.", nodeName, total));
        }
    }

    /**
     * Keeps the discrete contexts of the table in table order. It drops the node's own variables
     * at no time or time 0, so what remains are the parents, including the node's own earlier time
     * slices.
     */
    private static List<VariableContext> collectParentContexts(Node node, Table table) {
        List<VariableContext> usedDiscrete = new ArrayList<VariableContext>();

        for (int i = 0; i < table.getSortedVariables().size(); ++i) {
            VariableContext context = table.getSortedVariables().get(i);
            Variable variable = context.getVariable();

            if (variable.getValueType() == VariableValueType.DISCRETE) {
                // Remove temporal variables at time t
                Integer time = context.getTime();
                if (node.getVariables().contains(variable) && (time == null || time == 0)) {
                    continue;
                }

                usedDiscrete.add(context);
            }
        }
        return usedDiscrete;
    }

    /**
     * Checks that, for the reference states of the noisy parents, the node's values are 1 for its first state and 0 otherwise.
     */
    public static void validateNoisy(Table table, Node targetNode, List<VariableContext> usedContexts) {

        int[] indexes = new int[usedContexts.size()];

        // Tail positions hold the reference state of each noisy parent. Head positions stay 0, so
        // the row found is the first head combination of the reference block. The next
        // headCombinations positions are compared exactly, and any difference throws
        // IllegalArgumentException.
        int headCombinations = computeNoisyIndexes(targetNode, usedContexts, indexes);

        TableAccessor accessor = new TableAccessor(table, usedContexts);
        int index = accessor.getRow(indexes);
        for (int i = 0; i < headCombinations; ++i, ++index) {
            double actual = accessor.get(index);
            double expected = i == 0 ? 1.0 : 0.0;
            if (actual != expected) {
                throw new IllegalArgumentException(String.format("Unexpected value [%f] for noisy distribution, expected [%f].", actual, expected));
            }

        }
    }

    /**
     * Sets, for the reference states of the noisy parents, the node's values to 1 for its first state and 0 otherwise.
     */
    public static void setNoisy(Table table, Node targetNode, List<VariableContext> usedContexts) {

        int[] indexes = new int[usedContexts.size()];

        // Same positions as validateNoisy, but the values are overwritten: 1 for the first head
        // combination and 0 for the rest.
        int headCombinations = computeNoisyIndexes(targetNode, usedContexts, indexes);

        TableAccessor accessor = new TableAccessor(table, usedContexts);
        int index = accessor.getRow(indexes);
        for (int i = 0; i < headCombinations; ++i, ++index) {
            // favor state [0]
            accessor.set(index, i == 0 ? 1 : 0);
        }
    }

    /**
     * For each tail context, finds the link from the parent's node to targetNode and picks the
     * reference state: 0 for ASCENDING and the last state for DESCENDING. Head contexts multiply
     * the returned count. Example: a 3-state head and a 4-state descending parent give index 3 for
     * the parent and 3 combinations. Any context with a time throws UnsupportedOperationException.
     */
    private static int computeNoisyIndexes(Node targetNode, List<VariableContext> usedContexts, int[] indexes) {
        // Assign tail state
        int headCombinations = 1;
        for (int i = 0; i < indexes.length; ++i) {
            VariableContext context = usedContexts.get(i);
            if (context.getTime() != null) {
                throw new UnsupportedOperationException();
            }
            if (context.getHeadTail() == HeadTail.TAIL) {
                Node fromNode = context.getVariable().getNode();
                Link link = null;
                for (Link f : fromNode.getLinksOut()) {
                    if (f.getTo() == targetNode) {
                        link = f;
                        break;
                    }
                }
                switch (link.getNoisyOrder()) {
                    case ASCENDING:
                        indexes[i] = 0;
                        break;
                    case DESCENDING:
                        indexes[i] = context.getVariable().getStates().size() - 1;
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            } else {
                int stateCount = context.getVariable().getStates().size();
                headCombinations *= stateCount;
            }
        }
        return headCombinations;
    }

    /**
     * columnMap[i] is where the i-th source variable sits in the target, with source variables
     * translated through variableMapping. The target iterator walks the target's variables in
     * source order, so source row r lands in the matching target row. For a CLGaussian source the
     * target is treated as a CLGaussian too, and the means, covariances and weights move along by
     * the head and tail maps.
     */
    public static void copyValues(Distribution sourceDistribution, Distribution targetDistribution, Map<Variable, Variable> variableMapping) {
        int[] columnMap = mapIndexes(sourceDistribution.getTable().getSortedVariables(), targetDistribution.getTable().getSortedVariables(), variableMapping);
        VariableContext[] contexts = new VariableContext[targetDistribution.getTable().getSortedVariables().size()];

        for (int i = 0; i < contexts.length; i++) {
            contexts[i] = targetDistribution.getTable().getSortedVariables().get(columnMap[i]);
        }

        TableIterator targetIterator = new TableIterator(targetDistribution.getTable(), Arrays.asList(contexts));
        int[] columnHead = null, columnTail = null;

        CLGaussian sourceClg = sourceDistribution instanceof CLGaussian ? (CLGaussian) sourceDistribution : null;
        CLGaussian targetClg = targetDistribution instanceof CLGaussian ? (CLGaussian) targetDistribution : null;

        if (sourceClg != null) {
            columnHead = mapIndexes(sourceClg.getSortedContinuousHead(), targetClg.getSortedContinuousHead(), variableMapping);
            columnTail = mapIndexes(sourceClg.getSortedContinuousTail(), targetClg.getSortedContinuousTail(), variableMapping);
        }

        for (int row = 0; row < sourceDistribution.getTable().size(); ++row) {
            targetIterator.setValue(sourceDistribution.getTable().get(row));
            int targetRow = targetIterator.getRow();

            if (sourceClg != null) {
                for (int h = 0; h < columnHead.length; ++h) {
                    int h2 = columnHead[h];

                    targetClg.setMean(targetRow, h2, sourceClg.getMean(row, h));

                    // Only the upper triangle (k from h) is read from the source. The target
                    // indexes come through columnHead, so a reordered head is still written
                    // consistently.
                    for (int k = h; k < columnHead.length; ++k) {
                        targetClg.setCovariance(targetRow, h2, columnHead[k], sourceClg.getCovariance(row, h, k));
                    }
                    for (int t = 0; t < columnTail.length; ++t) {
                        targetClg.setWeight(targetRow, h2, columnTail[t], sourceClg.getWeight(row, h, t));
                    }
                }
            }
            targetIterator.increment();
        }
    }

    /**
     * Both collections must have the same size, otherwise IllegalStateException. Each source
     * context is looked up in dest by its mapped variable and the same time.
     */
    private static int[] mapIndexes(VariableContextCollection source, VariableContextCollection dest, Map<Variable, Variable> variableMapping) {
        if (source.size() != dest.size()) {
            throw new IllegalStateException();
        }
        int[] result = new int[source.size()];
        for (int i = 0; i < source.size(); ++i) {
            VariableContext context = source.get(i);
            result[i] = dest.indexOf(variableMapping.get(context.getVariable()), context.getTime());
        }
        return result;
    }

    /**
     * Temporal nodes use time 0 for their own variables and other nodes use no time.
     * validateDistribution uses this to find a node's own columns.
     */
    public static Integer defaultTime(Variable variable) {
        TemporalType temporalType = variable.getNode().getTemporalType();
        if (temporalType == TemporalType.TEMPORAL) {
            return 0;
        } else {
            return null;
        }
    }

    /**
     * Like defaultTime but for a given slice: the time applies only to variables of temporal
     * nodes.
     */
    public static Integer timeFor(Variable variable, int time) {
        TemporalType temporalType = variable.getNode().getTemporalType();
        if (temporalType == TemporalType.TEMPORAL) {
            return time;
        } else {
            return null;
        }
    }

    /**
     * Checks whether the links of the given nodes, unrolled over time, can all be removed by repeatedly pruning
     * node/time contexts that have a single remaining link.
     */
    static boolean isTemporallyValid(List<Node> nodes, int timeSlices) {
        //  check if all links can be used in temporal tables
        Integer temporalOrder = null;
        // The maximum time used below is the lcm of all distinct non-zero temporal orders on links
        // of temporal nodes. Example: orders 2 and 3 give 6. With temporal nodes but no such
        // orders it is 1; with no temporal nodes it stays null.
        HashSet<Integer> temporalOrders = new HashSet<Integer>();
        boolean hasTemporalNodes = false;
        for (Node node : nodes) {
            if (node.getTemporalType() == TemporalType.TEMPORAL) {
                hasTemporalNodes = true;
                for (Link link : node.getLinks()) {
                    if (link.getTemporalOrder() != 0) {
                        temporalOrders.add(link.getTemporalOrder());
                    }
                }
            }
        }
        for (int to2 : temporalOrders) {
            if (temporalOrder == null) {
                temporalOrder = to2;
            } else {
                temporalOrder = (int) lcm(temporalOrder, to2);
            }
        }

        if (hasTemporalNodes) {
            if (temporalOrder == null) {
                temporalOrder = 0;
            }
            if (temporalOrder <= 0) {
                temporalOrder = 1;
            }
        }

        return isTemporallyValid(nodes, timeSlices, temporalOrder);
    }

    /**
     * Counts the links of every node/time context. Contexts with no links are marked removed at
     * once, and those with exactly one are queued. Each dequeued context is removed and the counts
     * of its linked parents and children at their matching times are decreased; a neighbour that
     * drops to 1 is queued in turn. The result is true only when every context ends up removed.
     */
    static boolean isTemporallyValid(List<Node> nodes, int timeSlices, Integer maxTime) {
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        // timeSlices serves as the HashMap's initial capacity and as the stride in contextIndex,
        // so context keys stay distinct only while node indexes are below it.
        final int capacity = timeSlices;
        Map<Integer, Integer> linkCounts = new HashMap<Integer, Integer>(capacity);
        Set<Integer> removedLinks = new HashSet<Integer>();
        Queue<NodeTime> queue = new LinkedList<NodeTime>();

        // count the links of each node at each time; contexts with a single link are queued
        int contexts = 0;
        for (int i = 0; i < nodes.size(); ++i) {
            Node node = nodes.get(i);
            if (node.getTemporalType() == TemporalType.TERMINAL) {
                throw new UnsupportedOperationException("Not supported for terminal nodes");
            }
            // Non-temporal nodes get a single context with null time; temporal nodes get one for
            // each time from 0 to maxTime.
            int maxT = node.getTemporalType() == TemporalType.TEMPORAL ? maxTime : 0;
            for (int t = 0; t <= maxT; ++t) {
                Integer nodeTime = node.getTemporalType() == TemporalType.TEMPORAL ? t : (Integer) null;
                ++contexts; // count of node/time contexts
                int index = contextIndex(node, nodeTime, capacity);
                int count = countLinks(node, nodeTime, maxTime);
                linkCounts.put(index, count);
                if (count == 0) {
                    // A context key already marked removed here would mean two contexts share a
                    // key.
                    boolean added = removedLinks.add(index);
                    if (!added) {
                        throw new IllegalStateException("Unexpected error");
                    }
                }
                if (count == 1) {
                    queue.add(new NodeTime(node, nodeTime));
                }
            }
        }

        // pull a context off the queue, and reduce the link counts of its parents and children (within the temporal limits)
        int removed;
        while (true) {
            if (queue.size() <= 0) {
                break;
            }
            NodeTime nt = queue.remove();
            Node node = nt.node;
            Integer nodeTime = nt.time;
            int index = contextIndex(node, nodeTime, capacity);

            if (!removedLinks.add(contextIndex(node, nodeTime, capacity))) {
                throw new IllegalStateException();
            }

            Integer countBoxed = linkCounts.get(index);
            if (countBoxed == null) {
                countBoxed = countLinks(node, nodeTime, maxTime);
                linkCounts.put(index, countBoxed);
            }
            removed = 0;
            // A context whose count is already 0 removes nothing from its neighbours.
            if (countBoxed != removed) {
                linkCounts.put(index, linkCounts.get(index) - 1);
                for (Link link : node.getLinksIn()) {
                    Node from = link.getFrom();
                    Integer timeSlice = null;
                    if (from.getTemporalType() == TemporalType.TEMPORAL) {
                        // The parent's time is this node's time minus the link order. Example:
                        // time 1 with order 2 gives -1, before the start, so the link is skipped.
                        timeSlice = -link.getTemporalOrder();
                        if (nodeTime != null) {
                            timeSlice += nodeTime;
                        }
                        if (timeSlice < 0) {
                            continue;
                        }
                    }

                    // initial parents only apply at the first time
                    if (node.getTemporalType() == TemporalType.TEMPORAL && from.getTemporalType() == TemporalType.INITIAL && nodeTime > 0) {
                        continue;
                    }

                    int timeSlice2 = contextIndex(from, timeSlice, capacity);
                    if (removedLinks.contains(timeSlice2)) {
                        continue;
                    }

                    if (linkCounts.get(timeSlice2) == null) {
                        Integer innerCount = countLinks(from, timeSlice, maxTime);
                        linkCounts.put(timeSlice2, innerCount);
                    }

                    // Reduce the link count and queue the context if a single link remains.
                    linkCounts.put(timeSlice2, linkCounts.get(timeSlice2) - 1);
                    if (linkCounts.get(timeSlice2) == 1) {
                        queue.add(new NodeTime(from, timeSlice));
                    }
                }

                for (Link link : node.getLinksOut()) {
                    Node to = link.getTo();
                    Integer timeSlice = null;
                    if (to.getTemporalType() == TemporalType.TEMPORAL) {
                        // The child's time is this node's time plus the link order; children past
                        // maxTime are skipped.
                        timeSlice = link.getTemporalOrder();
                        if (nodeTime != null) {
                            timeSlice += nodeTime;
                        }
                        if (timeSlice < 0) {
                            continue; // out of bounds
                        }
                    }
                    // skip children beyond the maximum time
                    if (timeSlice != null && timeSlice > maxTime) {
                        continue;
                    }

                    int timeSlice2 = contextIndex(to, timeSlice, capacity);

                    if (removedLinks.contains(timeSlice2)) {
                        continue;
                    }
                    if (linkCounts.get(timeSlice2) == null) {
                        Integer count2 = countLinks(to, timeSlice, maxTime);
                        linkCounts.put(timeSlice2, count2);
                    }
                    linkCounts.put(timeSlice2, linkCounts.get(timeSlice2) - 1);
                    if (linkCounts.get(timeSlice2) == 1) {
                        queue.add(new NodeTime(to, timeSlice));
                    }
                }
            }
        } // while
        return removedLinks.size() == contexts;
    }

    /**
     * Incoming links from initial parents count only at time 0, and those from temporal parents
     * with a positive order count only when the parent's time is not negative. Outgoing links with
     * a positive order count only when the child's time stays within maxTime. A terminal node at
     * either end throws.
     */
    private static int countLinks(Node node, Integer nodeTime, Integer maxTime) {
        int count = 0;
        for (Link link : node.getLinksIn()) {
            Node from = link.getFrom();
            if (from.getTemporalType() == TemporalType.INITIAL && nodeTime != null && nodeTime > 0) {
                continue;
            }
            if (from.getTemporalType() == TemporalType.TERMINAL) {
                throw new UnsupportedOperationException("Not supported for terminal nodes.");

            }
            if (from.getTemporalType() == TemporalType.TEMPORAL && link.getTemporalOrder() > 0) {
                if (nodeTime - link.getTemporalOrder() < 0) {
                    continue;
                }
            }
            ++count;
        }
        for (Link link : node.getLinksOut()) {
            Node to = link.getTo();
            if (to.getTemporalType() == TemporalType.TERMINAL) {
                throw new UnsupportedOperationException("Not supported for terminal nodes.");
            }
            if (link.getTemporalOrder() > 0) {
                if (nodeTime + link.getTemporalOrder() > maxTime) {
                    continue;
                }
            }
            // A contemporal node is linked to each time slice of a temporal child, so one link
            // counts maxTime + 1 times: 3 when maxTime is 2.
            if (node.getTemporalType() == TemporalType.CONTEMPORAL && to.getTemporalType() == TemporalType.TEMPORAL) {
                // a temporal child of a contemporal node is counted once per time
                count += maxTime + 1;
            } else {
                ++count;
            }
        }
        return count;
    }

    /**
     * Uses A = L L^T, so the inverse is L^-T L^-1. The forward pass turns the identity rows in
     * AInv into L^-1, and the backward pass solves L^T X = L^-1 in place. chol receives L and the
     * positive-definite flag. When L has a zero diagonal, the divisions give infinities or NaN
     * rather than an exception. Only in-range entries of the jagged L are read.
     */
    static double[][] invertSymmetric(double[][] a, CholeskyResult<Boolean, double[][]> chol) {
        // Cholesky decomposition
        Flag<Boolean> isPositiveDefinite = new Flag<Boolean>();

        double[][] L = choleskyDecompose(a, isPositiveDefinite);

        chol.matrix = L;
        chol.ok = isPositiveDefinite.value;

        int n = L.length;
        // Set AInv to identity
        double[][] AInv = new double[n][];
        for (int i = 0; i < n; ++i) {
            AInv[i] = new double[n];
            AInv[i][i] = 1.0;
        }

        // The forward and backward passes both overwrite AInv in place. This is why no extra n by
        // n storage is allocated.
        // Invert L
        for (int i = 0; i < n; i++) {
            double[] rLInv_i = AInv[i];
            double[] rL_i = L[i];

            double Lii_i = rL_i[i];
            for (int j = 0; j < n; j++) {
                for (int k = 0; k < i; k++) {
                    rLInv_i[j] -= AInv[k][j] * rL_i[k];
                }
                rLInv_i[j] /= Lii_i;
            }
        }

        // back substitution with the transpose of L, storing the result in AInv
        for (int i = n - 1; i >= 0; i--) {
            double[] rLInv_i = AInv[i];
            double Lii_i = L[i][i];
            for (int j = 0; j < n; j++) {
                for (int k = i + 1; k < n; k++) {
                    rLInv_i[j] -= AInv[k][j] * L[k][i];
                }
                rLInv_i[j] /= Lii_i;
            }
        }

        return AInv;
    }

    /**
     * Returns a jagged lower-triangular L, row i holding i + 1 entries, and reads only the lower
     * triangle and diagonal of a. Example: [[4,2],[2,3]] gives L00 = 2, L10 = 1 and L11 = sqrt(2).
     * A pivot of 0 or less clears the flag, sets that diagonal to 0 and carries on, so later rows
     * may hold infinities or NaN.
     */
    static double[][] choleskyDecompose(double[][] a, Flag<Boolean> isPositiveDefinite) {
        int n = a.length;

        double[][] L = new double[n][];
        for (int i = 0; i < n; i++) {
            L[i] = new double[i + 1];
        }

        isPositiveDefinite.value = true;
        for (int j = 0; j < n; j++) {
            double[] rLj = L[j];
            double[] raj = a[j];

            double d = 0.0D;
            for (int k = 0; k < j; k++) {
                double[] rLk = L[k];

                double s = 0.0D;
                for (int i = 0; i < k; i++) {
                    s += rLk[i] * rLj[i];
                }
                rLj[k] = (s = (raj[k] - s) / rLk[k]);
                d += s * s;
            }

            d = a[j][j] - d;

            if (d > 0) {
                rLj[j] = Math.sqrt(d);
            } else {
                isPositiveDefinite.value = false;
                rLj[j] = 0.0D;
            }
        }

        return L;
    }

    /**
     * Sorts contexts in place only when needed. The first pass stops at the first context that has
     * a time or whose variable is smaller than the one before it. Up to that point it rejects null
     * entries and a variable repeated next to itself. Arrays with 0 or 1 entries are left
     * untouched.
     */
    public static void sortContexts(VariableContext[] contexts) {
        int size = contexts.length;
        boolean outOfOrder = false;

        if (size <= 1) {
            // no need to sort
            return;
        }

        Variable lastVariable = null;
        for (int i = 0; i < size; ++i) {
            VariableContext context = contexts[i];
            if (context == null) {
                throw new IllegalArgumentException("Variable contexts cannot be null.");
            }

            Variable variable = context.getVariable();

            Integer timeSlice = context.getTime();

            if (timeSlice != null) {
                outOfOrder = true;
                break;
            }

            if (i > 0) {
                if (variable.compareTo(lastVariable) < 0) {
                    outOfOrder = true;
                    break;
                } else if (variable == lastVariable) {
                    throw new IllegalArgumentException("Duplicate variable detected");
                }
            }

            lastVariable = variable;
        }

        if (outOfOrder) {
            boolean timeSlicesEqual = true;
            // Times are compared null-aware: equal when both are null or both hold the same value.
            // If every time and every head/tail role match, sorting by variable is enough;
            // otherwise the time-based comparator is used.
            for (int i = 1; i < size; ++i) {
                if (contexts[i].getTime() == null ? contexts[i - 1].getTime() != null : !contexts[i].getTime().equals(contexts[i - 1].getTime()))
                {
                    // time slices out of order
                    timeSlicesEqual = false;
                    break;
                }
            }
            boolean headTailEqual = true;
            if (timeSlicesEqual) {
                for (int i = 1; i < size; ++i) {
                    if (contexts[i].getHeadTail() != contexts[i - 1].getHeadTail()) {
                        headTailEqual = false;
                        break;
                    }
                }
            }

            if (timeSlicesEqual && headTailEqual) {
                // headTail and timeSlice are ok, just sort by variable.
                Arrays.sort(contexts, new VariableComparator());
            } else {
                // standard time sort
                Arrays.sort(contexts, new TimeComparator());
            }
        }

    }

}
