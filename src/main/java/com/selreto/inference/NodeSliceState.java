/*
 * Holds the per-slice inference state of one node: a message slot for each incoming and outgoing
 * link, maps from a linked node and temporal order to those slots, the node's distribution with
 * hard evidence applied, and a distribution over its own unobserved variables. The constructor
 * sizes the slots and builds the maps from the node's links. update must then be called with the
 * evidence and time range to fill them, and it clears every slot first. Messages start uniform and
 * are tables, or conditional linear Gaussians when a continuous variable is involved.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NodeSliceState
{
    private Node node;
    private Integer time;
    // node distribution for this slice, with hard evidence instantiated
    public Distribution sliceDistribution;
    // distribution over the node's own unobserved variables
    public Distribution sliceVariables;

    public Distribution[] incomingTable;
    public Distribution[] incomingBackup;
    public Distribution[] outgoingTable;
    public Distribution[] outgoingBackup;

    public Map<NodeTimeKey, Integer> incomingIndex;
    public Map<NodeTimeKey, Integer> outgoingIndex;

    public NodeSliceState(Node node, Integer time)
    {
        if (node == null)
        {
            throw new NullPointerException();
        }
        this.node = node;
        this.time = time;

        // Each direction gets one slot per link, and slot i matches the i-th link in the node's
        // link list; the backup arrays are sized the same way.
        incomingTable = new Distribution[node.getLinksIn().size()];
        incomingBackup = new Distribution[node.getLinksIn().size()];

        outgoingTable = new Distribution[node.getLinksOut().size()];
        outgoingBackup = new Distribution[node.getLinksOut().size()];

        outgoingIndex = new HashMap<NodeTimeKey, Integer>(node.getLinksOut().size());

        // Maps each child and temporal order to its outgoing slot; two links to the same child
        // with the same order would share a key, and the later index would win.
        for (int o = 0; o < node.getLinksOut().size(); o++)
        {
            Link link = node.getLinksOut().get(o);
            outgoingIndex.put(new NodeTimeKey(link.getTo(), link.getTemporalOrder()), o);
        }

        incomingIndex = new HashMap<NodeTimeKey, Integer>(node.getLinksIn().size());

        // NodeTimeKey rejects a negative order, so construction only succeeds when every link has
        // an order of zero or more.
        for (int i = 0; i < node.getLinksIn().size(); i++)
        {
            Link link = node.getLinksIn().get(i);
            incomingIndex.put(new NodeTimeKey(link.getFrom(), link.getTemporalOrder()), i);
        }
    }

    /**
     * Builds a uniform message from a node at fromTime to a child at toTime. The sender's
     * variables without hard evidence become TAIL contexts. If any of them is continuous, the
     * child's variables are added as HEAD contexts at toTime and a CLGaussian is created;
     * otherwise a Table over the tails alone is created.
     */
    private static Distribution createMessage(Node from, Integer fromTime, Node to, Integer toTime, Evidence evidence)
    {
        List<VariableContext> variables = new ArrayList<VariableContext>();

        boolean isCL = false;

        for (int v = 0; v < from.getVariables().size(); v++)
        {
            Variable variable = from.getVariables().get(v);

            // For a temporal parent the evidence is read at its own time; otherwise with no time.
            EvidenceType eType = evidence.getEvidenceType(variable, from.getTemporalType() == TemporalType.TEMPORAL ? fromTime : null);
            // An observed variable has a fixed value, so it is left out; if every variable is
            // observed, the message has no variables.
            if (eType == EvidenceType.HARD)
            {
                // ignore all outgoing evidence messages
                continue;
            }

            variables.add(new VariableContext(variable, fromTime, HeadTail.TAIL));

            if (variable.getValueType() == VariableValueType.CONTINUOUS)
            {
                isCL = true;
            }
        }

        // Only a continuous sender adds the child's variables as heads; a discrete message stays
        // over the sender's variables alone.
        if (isCL)
        {
            for (int v = 0; v < to.getVariables().size(); v++)
            {
                Variable variable = to.getVariables().get(v);

                variables.add(new VariableContext(variable, toTime, HeadTail.HEAD));
            }
        }
        Distribution messageToNode = isCL ? new CLGaussian(variables) : new Table(variables);

        setUniform(messageToNode);

        return messageToNode;
    }

    // message over the unobserved variables of a parent node
    private static Distribution createParentMessage(Node from, Integer fromTime, Evidence evidence)
    {
        List<VariableContext> variables = new ArrayList<VariableContext>();

        boolean isCL = false;

        for (int v = 0; v < from.getVariables().size(); v++)
        {
            Variable variable = from.getVariables().get(v);

            // Unlike createMessage, evidence is always read at fromTime, which update leaves null
            // for a non-temporal parent. Variables are marked HEAD, so the message is over the
            // parent alone.
            EvidenceType eType = evidence.getEvidenceType(variable, fromTime);
            if (eType == EvidenceType.HARD)
            {
                continue;
            }

            variables.add(new VariableContext(variable, fromTime, HeadTail.HEAD));

            if (variable.getValueType() == VariableValueType.CONTINUOUS)
            {
                isCL = true;
            }
        }

        Distribution message = isCL ? new CLGaussian(variables) : new Table(variables);

        setUniform(message);

        return message;
    }

    /**
     * Fills every table entry with 1.0, an unnormalized uniform; for a CLGaussian, each continuous
     * head at each entry also gets unit variance.
     */
    private static void setUniform(Distribution distribution)
    {
        CLGaussian clg = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;

        for (int i = 0; i < distribution.getTable().size(); i++)
        {
            distribution.getTable().set(i, 1.0);

            if (clg != null)
            {
                // set covariance/variance if required to avoid invalid values
                for (int j = 0; j < clg.getSortedContinuousHead().size(); j++)
                {
                    clg.setVariance(i, j, 1.0);
                }
            }
        }
    }

    /**
     * Rebuilds this slice's messages and distributions from the evidence, the latest time a query
     * reaches (lastQueryTime) and the terminal time (lastTime). A slot left null means that link
     * carries no message for this slice.
     */
    public final void update(Evidence evidence, int lastQueryTime, Integer lastTime)
    {
        // rebuild incoming messages
        for (int i = 0; i < node.getLinksIn().size(); i++)
        {
            incomingTable[i] = null;
            incomingBackup[i] = null;

            Link link = node.getLinksIn().get(i);

            Node from = link.getFrom();

            // An INITIAL parent links in only when the slice time is null or at most zero; at
            // later slices its slot stays null.
            if (from.getTemporalType() == TemporalType.INITIAL && time != null && time > 0)
            {
                continue;
            }

            // A temporal parent is read at the slice time minus the link's order, with a null time
            // counted as zero, e.g. time 3 with order 1 gives 2. A terminal node reads it at
            // lastTime instead, and a non-temporal parent keeps a null time.
            Integer fromTime = null;
            if (from.getTemporalType() == TemporalType.TEMPORAL)
            {

                if (node.getTemporalType() == TemporalType.TERMINAL)
                {
                    fromTime = lastTime;
                }
                else
                {
                    fromTime = (time == null ? 0 : time) - link.getTemporalOrder();
                }
            }

            // A negative parent time falls before the first slice, e.g. time 0 with order 1 gives
            // -1, so no message is created.
            if (fromTime != null && fromTime < 0)
            {
                continue;
            }

            incomingTable[i] = createParentMessage(from, fromTime, evidence);
        }

        for (int i = 0; i < node.getLinksOut().size(); i++)
        {
            // reset outgoing messages
            outgoingTable[i] = null;
            outgoingBackup[i] = null;

            Link link = node.getLinksOut().get(i);

            Node to = link.getTo();
            // A terminal child needs lastTime to be set. A slice whose time is set but differs
            // from lastTime sends it nothing, while a slice with a null time still sends a
            // message.
            if (to.getTemporalType() == TemporalType.TERMINAL)
            {
                if (lastTime == null)
                {
                    throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
                }

                if (time != null && (time == null ? lastTime != null : !time.equals(lastTime)))
                {
                    continue;
                }
            }

            // A temporal child receives at the slice time plus the link's order, e.g. slice 2 with
            // order 1 sends to slice 3; children past lastQueryTime are skipped.
            Integer toTime = null;
            if (to.getTemporalType() == TemporalType.TEMPORAL)
            {
                toTime = (time == null ? 0 : time) + link.getTemporalOrder();
            }

            if (toTime != null && toTime > lastQueryTime)
            {
                continue;
            }

            outgoingTable[i] = createMessage(node, time, to, toTime, evidence);
        }

        // Looks up the node's distribution for this slice, with a null time treated as slice zero.
        Distribution cpt = node.getDistributions().findForTime(time == null ? 0 : time);

        Double[] observedValues = null;
        int observedVariables = 0;
        List<VariableContext> unobservedVariables = new ArrayList<VariableContext>(node.getVariables().size());
        // Each context time is relative, so the slice time is added to it, e.g. -1 at slice 4
        // reads evidence at time 3; a context with no time stays untimed.
        for (int v = 0; v < cpt.getSortedVariables().size(); v++)
        {
            VariableContext vc = cpt.getSortedVariables().get(v);
            Variable variable = vc.getVariable();
            Integer variableTime = null;
            if (vc.getTime() != null)
            {
                variableTime = vc.getTime();

                if (time != null)
                {
                    variableTime += time;
                }
            }

            EvidenceType eType = evidence.getEvidenceType(variable, variableTime);
            if (eType == EvidenceType.NONE)
            {
                // only include this node's own variables in the current slice
                if (vc.getVariable().getNode() == node && (vc.getTime() == null ? 0 : vc.getTime()) == 0)
                {
                    unobservedVariables.add(new VariableContext(variable, variableTime));
                }
                continue;
            }

            // The observed-value array is allocated only once some variable has evidence; it is
            // indexed like the sorted variables, and unobserved positions stay null.
            if (observedValues == null)
            {
                observedValues = new Double[cpt.getSortedVariables().size()];
            }

            if (eType == EvidenceType.HARD)
            {
                // Hard evidence supplies the value for this position, and the count decides below
                // whether the distribution is instantiated.
                Double state = evidence.get(vc.getVariable(), variableTime);

                observedValues[v] = state;
                observedVariables += 1;
            }
            else
            {
                if (vc.getVariable().getNode() == node)
                {
                    unobservedVariables.add(new VariableContext(variable, variableTime));
                }
                throw new UnsupportedOperationException("This algorithm does not currently support soft evidence.");
            }
        }

        // A terminal node is shifted to lastTime rather than to its own slice time.
        Integer timeShift = time;
        if (node.getTemporalType() == TemporalType.TERMINAL)
        {
            timeShift = lastTime;
        }

        // With observations, the distribution is instantiated with the observed values, shifted,
        // normalized and locked. Without them, a copy is made only for a positive shift, so
        // otherwise sliceDistribution refers to the node's stored distribution itself.
        if (observedVariables > 0)
        {
            cpt = cpt.instantiate(observedValues);

            if (timeShift != null)
            {
                cpt.timeShift(timeShift);
            }

            // normalize on creation
            PairHolder<Double, Double> max = new PairHolder<Double, Double>();
            InferenceHelper.normalizeLogTable(cpt.getTable(), max);
            cpt.setLocked(true);
        }
        else if (timeShift != null && timeShift > 0)
        {
            cpt = cpt.copy();
            cpt.timeShift(timeShift);
        }

        sliceDistribution = cpt;
        sliceDistribution.setLocked(true);

        // continuous variables require a conditional linear Gaussian
        int continuousCount = 0;
        for (VariableContext vc : unobservedVariables)
        {
            if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS)
            {
                continuousCount++;
            }
        }
        // unobservedVariables holds only this node's variables at relative time zero, so
        // sliceVariables covers the node itself in this slice, and its values are not set here.
        sliceVariables = continuousCount > 0 ? new CLGaussian(unobservedVariables) : new Table(unobservedVariables);
    }

    public final Node getNode()
    {
        return node;
    }

    /**
     * Map key pairing a linked node with a link's temporal order; nodes are compared by identity,
     * and the order must not be negative.
     */
    static final class NodeTimeKey
    {
        private Node node;
        private int order;

        public NodeTimeKey(Node node, int order)
        {
            if (order < 0)
            {
                throw new IllegalArgumentException();
            }
            this.node = node;
            this.order = order;
        }

        @Override
        public final int hashCode()
        {
            // Combines the node's hash with the order; equal keys share both, so the result is
            // consistent with equals.
            return node.hashCode() + ((Integer)order).hashCode();
        }

        @Override
        public final boolean equals(Object o)
        {
            // The cast expects another NodeTimeKey: a different type raises ClassCastException,
            // and null raises NullPointerException on field access.
            NodeTimeKey tmp = (NodeTimeKey)o;
            return node == tmp.node && order == tmp.order;
        }
    }


}
