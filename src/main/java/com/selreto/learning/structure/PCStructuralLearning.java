/*
 * Learns links for a set of link-free nodes of one network from evidence. An independence search
 * records separating families, candidate edges are made for pairs with no recorded family, and
 * those edges are then oriented in stages: direction constraints, discrete-to-continuous pairs,
 * colliders, then propagation rules repeated until they stall, with an arbitrary choice whenever
 * they do. Every orientation goes through tryDirectLinks, which accepts a direction only if the
 * network's links, all directions accepted earlier (the shared fixedLinks list) and the new ones
 * still form a DAG. NodeIndex (node groups with their edge sets, plus the pending edge list),
 * FamilyRegistry and MinimumDistanceTable are built once in runLearning and shared by every step.
 * The order is fixed: search and orientation for same-time pairs, then an optional search for
 * lagged edges, then every pending edge becomes a Link on the network.
 */
package com.selreto.learning.structure;

import com.selreto.Dag;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All members apart from learn are static, so an instance holds no state; everything a run needs
 * is created inside runLearning.
 */
public final class PCStructuralLearning implements StructuralLearning {

    /**
     * Rejects a null or empty node list, builds the IndependenceTester from the first node's
     * network, and delegates; the check that every node shares that network is done in
     * runLearning.
     */
    @Override
    public StructuralLearningOutput learn(
            EvidenceReaderCommand readerCommand,
            List<Node> nodes,
                                          StructuralLearningOptions options) {
        if(nodes == null){
            throw new NullPointerException("nodes");
        }
        if(nodes.size() == 0){
            throw new NullPointerException("Zero nodes were detected");
        }
        IndependenceTester independenceTester = new IndependenceTester(nodes.get(0).getNetwork());
        return runLearning(readerCommand,nodes,independenceTester,options);
    }

    /**
     * Validates inputs, runs the same-time search, builds and orients same-time candidate edges,
     * optionally adds lagged edges, and then turns every pending edge into a Link. Links are added
     * to the network only in the final loop, one edge at a time, so an undirected edge found there
     * leaves the links for earlier edges already added.
     */
    private static StructuralLearningOutput runLearning(
        EvidenceReaderCommand readerCommand,
        List<Node> nodes,
        IndependenceTester independenceTester,
        StructuralLearningOptions options){

        if(readerCommand == null){
            throw new NullPointerException("readerCommand");
        }
        if(nodes == null){
            throw new NullPointerException("nodes");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        // Only PCStructuralLearningOptions is accepted; any other options type is rejected with
        // IllegalArgumentException rather than failing on a cast.
        PCStructuralLearningOptions pcOptions = (options instanceof PCStructuralLearningOptions) ? (PCStructuralLearningOptions)options : null;
        if (pcOptions == null) {
            String message = String.format("options must be of type [%s].", PCStructuralLearningOptions.class.getName());
            throw new IllegalArgumentException("options: " + message);
        }

        if(nodes.size() == 0){
            throw new IllegalArgumentException("Zero nodes were detected");
        }

        // Set from the first node; every later node must reference this identical object, and it
        // is non-null after the loop because nodes is non-empty.
        Network network = null;
        // Variables are collected node by node in list order, so each node's variables sit next to
        // each other in the array given to the search.
        List<Variable> variables = new ArrayList<Variable>(nodes.size());
        Set<Node> nodeSet = new HashSet<Node>();
        for(int i=0;i < nodes.size();i++){
            Node node = nodes.get(i);
            if(node == null){
                throw new IllegalArgumentException("Nodes contains one or more null entries.");
            }
            if(node.getVariables().size() == 0){
                throw new IllegalStateException(String.format("Node [%s] has zero variables.",node.getName()));
            }
            // Learning starts from an empty graph: an existing link on any chosen node is
            // rejected, and required directions must be given as LinkConstraint objects.
            if(node.getLinks().size() > 0){
                throw new UnsupportedOperationException("Network must contain zero links.  To enforce links, use link constraints.");
            }
            // HashSet.add returns false for a node already seen, which is how a repeated node is
            // detected.
            if(nodeSet.add(node) == false){
                throw new IllegalArgumentException("nodes: " + String.format("Duplicate node [%s] detected.",node.getName()));
            }

            // store variables
            for(Variable variable : node.getVariables()){
                variables.add(variable);
            }

            // check nodes from same network
            {
                if(node.getNetwork() == null){
                    throw new IllegalArgumentException("Node does not belong to a network.");
                }
                if(network == null){
                    network = node.getNetwork();
                } else {
                    if(node.getNetwork() != network){
                        throw new IllegalArgumentException("All nodes must belong to the same network.");
                    }
                }
            }
        }

        // validate the nodes and link constraints against the network
        com.selreto.learning.structure.IndependenceComputer.validate(network,nodeSet,pcOptions.getLinkConstraints(),false);

        // Its length counts variables, not nodes; orientColliders relies on this count.
        Variable[] variableArray = variables.toArray(new Variable[variables.size()]);

        // These three objects are the run's shared state: both search passes receive them,
        // candidate creation and collider detection read families, and the output loop reads
        // minimumDistances.
        MinimumDistanceTable minimumDistances = new MinimumDistanceTable(network);
        FamilyRegistry families = new FamilyRegistry(network);
        NodeIndex nodeIndex = new NodeIndex(Arrays.asList(variableArray));

        // Cancellation is polled before each search pass and after each edge is created or
        // directed.
        pcOptions.checkCancelled();

        // The first pass covers same-time pairs only; the two integer arguments give the range
        // 0..0, matching the createCandidateLinks call that follows.
        com.selreto.learning.structure.PcSearch.runSearch(
                readerCommand,
                variableArray,
                null,
                independenceTester,
                pcOptions.getLinkConstraints(),
                pcOptions,
                0,
                0,
                minimumDistances,
                families,
                nodeIndex);

        // Orientation runs before the lagged pass so the rules only ever see edges with order null
        // or 0; each rule method throws on an edge with order above 0.
        createCandidateLinks(nodeIndex,families,pcOptions,0,0);
        orientLinks(pcOptions,network,variableArray,families,nodeIndex);

        // handle 1..n time steps
        if (pcOptions.getMaximumTemporalOrder() > 0) {

            pcOptions.checkCancelled();

            com.selreto.learning.structure.PcSearch.runSearch(
                    readerCommand,
                    variableArray,
                    null,
                    independenceTester,
                    pcOptions.getLinkConstraints(),
                    pcOptions,
                    1,
                    pcOptions.getMaximumTemporalOrder(),
                    minimumDistances,
                    families,
                    nodeIndex);

            // add candidate links
            createCandidateLinks(nodeIndex, families, pcOptions, 1, pcOptions.getMaximumTemporalOrder());

            // No orientation for Y[t] to X[t-z] for 1..t
        }


        // create links
        PCLinkOutput[] output = new PCLinkOutput[nodeIndex.pending.size()];
        // Each pending edge, same-time or lagged, becomes one Link, and output keeps the index
        // order of pending.
        for(int i=0;i < nodeIndex.pending.size();i++){
            Edge tuple = nodeIndex.pending.get(i);

            // An edge still undirected here means orientation ended without deciding it; this is
            // reported instead of picking a direction.
            if(tuple.type == EdgeType.UNDIRECTED){
                throw new IllegalStateException(String.format(
                        "A link was detected between [%s] and [%s] but the link direction could not be determined.",
                        tuple.x.getNode().getName(),
                        tuple.y.getNode().getName()));
            }


            // X_TO_Y makes x the parent; otherwise, with UNDIRECTED ruled out above, y is the
            // parent.
            NodeGroup2 from = (tuple.type == EdgeType.X_TO_Y) ? tuple.x : tuple.y;
            NodeGroup2 to = (tuple.type == EdgeType.X_TO_Y) ? tuple.y : tuple.x;

            // Edges between two temporal nodes carry an integer order, 0 for same-time pairs, and
            // keep it on the Link; an edge with a non-temporal end has a null order and uses the
            // two-argument constructor.
            Link link = (tuple.order != null) ? new Link(from.getNode(),to.getNode(),tuple.order) : new Link(from.getNode(),to.getNode());

            network.getLinks().add(link);

            // The tests were stored with a temporal node at offset 0 and a non-temporal one at
            // null. Between temporal nodes the parent sits at -order and the child at 0, so an
            // order of 2 gives offsets -2 and 0.
            Integer fromOrder = (from.getNode().getTemporalType() == TemporalType.TEMPORAL) ? 0 : null;
            Integer toOrder = (to.getNode().getTemporalType() == TemporalType.TEMPORAL) ? 0 : null;
            // Only a pair of two temporal nodes gets a lagged parent offset; a temporal parent
            // with a non-temporal child is looked up as 0 and null.
            if(fromOrder != null && toOrder != null){
                fromOrder = -tuple.order;
            }

            // create output
            PCLinkOutput linkOutput = new PCLinkOutput(link,
                    minimumDistances.min(from,fromOrder,to,toOrder));
            output[i] = linkOutput;
        }

        return new PCStructuralLearningOutput(Arrays.asList(output));
    }

    /**
     * Orients same-time undirected edges in stages: direction constraints, discrete-to-continuous
     * pairs, colliders, then four propagation rules repeated until no round changes anything, with
     * one arbitrary direction set whenever they stall. fixedLinks collects every accepted
     * direction, so each later DAG check sees all of them.
     */
    private static void orientLinks(
            PCStructuralLearningOptions options,
            Network network,
            Variable[] variables,
            FamilyRegistry families,
            NodeIndex nodeIndex){

        // store any link directions made
        List<Link> fixedLinks = new ArrayList<Link>();

        // apply link constraints
        for(LinkConstraint linkConstraint : options.getLinkConstraints()){

            // findByNode maps a constraint's nodes to their groups; orientation constraints on
            // temporal nodes are refused.
            NodeGroup2 A = nodeIndex.groups.findByNode(linkConstraint.getA());
            NodeGroup2 B = nodeIndex.groups.findByNode(linkConstraint.getB());

            if(A.getNode().getTemporalType() == TemporalType.TEMPORAL ||
               B.getNode().getTemporalType() == TemporalType.TEMPORAL){
                throw new UnsupportedOperationException("Temporal constraints not currently supported.");
            }

            // An A_TO_B or A_TO_B_IF_EXISTS constraint whose edge is still undirected is directed
            // A to B, throwing on a cycle only in THROW_EXCEPTION mode; an edge already directed
            // either way is left alone unless that mode is set, in which case it throws.
            if (linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B ||
                linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B_IF_EXISTS) {
                Edge tuple = A.getDelegate().getEdgeTo(B);
                if (tuple != null) {

                    if (tuple.type == EdgeType.UNDIRECTED) {
                        // The edge may store A as either end, so the direction type is chosen from
                        // which end A is.
                        EdgeType proposedDirection = (tuple.x == A) ?
                                EdgeType.X_TO_Y :
                                EdgeType.Y_TO_X;
                        tryDirectLink(
                                tuple,
                                proposedDirection,
                                network,
                                fixedLinks,
                                linkConstraint.getFailureMode() == LinkConstraintFailureMode.THROW_EXCEPTION);
                    } else if (linkConstraint.getFailureMode() == LinkConstraintFailureMode.THROW_EXCEPTION) {
                        String message = String.format(
                                "Error applying link constraint [%s], [%s], [%s].  Link has already been directed",
                                linkConstraint.getA().getName(),
                                linkConstraint.getB().getName(),
                                linkConstraint.getMethod());
                        throw new IllegalStateException(message);
                    }
                } else {
                    // createCandidateLinks adds an edge for every A_TO_B constraint whose pair
                    // lacked one, so a missing edge here breaks that rule; for A_TO_B_IF_EXISTS a
                    // missing edge just means nothing to do.
                    if (linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B) {
                        throw new IllegalStateException();
                    }
                }
            }
        }

        // Any Discrete to Continuous links
        for(Edge tuple : nodeIndex.pending){

            // Mixed-type pairs are directed from the discrete end to the continuous end before
            // colliders, with throwing on, so a cycle with constraint directions stops the run.
            // Example: discrete x and continuous y gives X_TO_Y.
            if(tuple.type == EdgeType.UNDIRECTED){
                if(tuple.x.getValueType() == VariableValueType.DISCRETE &&
                        tuple.y.getValueType() == VariableValueType.CONTINUOUS) {

                    tryDirectLink(tuple,EdgeType.X_TO_Y,network,fixedLinks,true);
                } else if(tuple.y.getValueType() == VariableValueType.DISCRETE &&
                           tuple.x.getValueType() == VariableValueType.CONTINUOUS) {

                    tryDirectLink(tuple, EdgeType.Y_TO_X, network, fixedLinks,true);
                }
            }
        }

        // Colliders
        orientColliders(variables, families, nodeIndex.groups, options, network, fixedLinks);

        // Only edges still undirected after the first three stages enter the working list.
        CircularList<Edge> links = new CircularList<Edge>();

        for(int i=0;i < nodeIndex.pending.size();i++){
            Edge tuple = nodeIndex.pending.get(i);
            if(tuple.type == EdgeType.UNDIRECTED){
                links.add(tuple);
            }
        }

        // Within a round each rule walks the whole list in this order, so a direction set by an
        // earlier rule is visible to later rules in the same round.
        OrientationRule[] rules = new OrientationRule[]{
            OrientationRule.ORIENTATE_NON_COLLIDER,
            OrientationRule.AVOID_RAT_RUN_CYCLE,
            OrientationRule.AVOID_SPLIT_TRIANGLE_CYCLE,
            OrientationRule.RULE4
        };

        boolean hasChange;

        do {
            hasChange = false;

            for(OrientationRule rule : rules){

                CircularNode<Edge> member = links.head;
                // The walk ends when getNext returns null.
                while(member != null){

                    Edge tuple = member.value;
                    // Edges directed by the arbitrary choice below stay in the list until reached
                    // here; they are skipped, not removed.
                    if(tuple.type != EdgeType.UNDIRECTED){
                        member = member.getNext();
                        continue;
                    }

                    NodeGroup2 x = tuple.x;
                    NodeGroup2 y = tuple.y;

                    // try the rule in both directions
                    if(rule == OrientationRule.ORIENTATE_NON_COLLIDER){
                        if(!orientNonCollider(x, y, tuple, network, fixedLinks)){
                            orientNonCollider(y, x, tuple, network, fixedLinks);
                        }
                    } else if(rule == OrientationRule.AVOID_RAT_RUN_CYCLE){
                        if(!avoidRatRunCycle(x, y, tuple, network, fixedLinks)){
                            avoidRatRunCycle(y, x, tuple, network, fixedLinks);
                        }
                    } else if(rule == OrientationRule.AVOID_SPLIT_TRIANGLE_CYCLE){
                        if(!avoidSplitTriangleCycle(x, y, tuple, network, fixedLinks)){
                            avoidSplitTriangleCycle(y, x, tuple, network, fixedLinks);
                        }
                    } else if(rule == OrientationRule.RULE4 && !applyRule4(x, y, tuple, network, fixedLinks)){
                        applyRule4(y, x, tuple, network, fixedLinks);
                    }

                    // Every rule that succeeds changes tuple.type, so this test detects success
                    // without using the rules' return values.
                    if(tuple.type != EdgeType.UNDIRECTED){

                        options.checkCancelled();

                        hasChange = true;

                        // The successor is read before unlinking, because unlinking clears next
                        // and previous.
                        CircularNode<Edge> removed = member;
                        member = member.getNext();

                        // unlink the directed edge from the list
                        if(removed == null){
                            throw new NullPointerException("node");
                        }
                        if(removed.list != links){
                            throw new IllegalStateException("External LinkedListNode");
                        }
                        // A member that is its own successor is the only one left, so the list
                        // becomes empty.
                        if(removed.next == removed){
                            links.head = null;
                        } else {
                            removed.next.previous = removed.previous;
                            removed.previous.next = removed.next;
                            // If the head is removed, head moves to its successor so the next walk
                            // still starts inside the list.
                            if(links.head == removed){
                                links.head = removed.next;
                            }
                        }
                        removed.list = null;
                        removed.next = null;
                        removed.previous = null;
                        links.size--;
                        continue;
                    }

                    member = member.getNext();
                }
            }

            // A round with no change means the rules are stuck; one undirected edge is then
            // directed by choice and hasChange is set, so the rules run again. If no undirected
            // edge remains, hasChange stays false and the do-while ends.
            if(hasChange == false){

                //
                //   There are still links that could not be directed.
                //
                //   To prevent us getting stuck in a limbo state, arbitrarily set one of the links
                //   and then try the rules again.
                //

                for(CircularNode<Edge> member = links.head; member != null; member = member.getNext()){

                    Edge tuple = member.value;
                    if(tuple.type != EdgeType.UNDIRECTED){
                        continue;
                    }

                    // The default is x to y, flipped when that would make continuous x the parent
                    // of discrete y. An A_TO_B_IF_CHOICE constraint naming this pair in either
                    // order overrides direction and failure mode, and the first match wins; for
                    // example A as y's node and B as x's node gives Y_TO_X.
                    EdgeType proposedDirection = EdgeType.X_TO_Y;
                    LinkConstraintFailureMode failureMode = LinkConstraintFailureMode.IGNORE;

                    // avoid Continuous -> Discrete
                    if(tuple.x.getValueType() == VariableValueType.CONTINUOUS &&
                            tuple.y.getValueType() == VariableValueType.DISCRETE){
                        proposedDirection = EdgeType.Y_TO_X;
                    }

                    // apply constraint
                    for(LinkConstraint linkConstraint : options.getLinkConstraints()){
                        if(linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B_IF_CHOICE){
                            if(linkConstraint.getA() == tuple.x.getNode() && linkConstraint.getB() == tuple.y.getNode()){
                                proposedDirection = EdgeType.X_TO_Y;
                                failureMode = linkConstraint.getFailureMode();
                                break;
                            } else if(linkConstraint.getA() == tuple.y.getNode() && linkConstraint.getB() == tuple.x.getNode()){
                                proposedDirection = EdgeType.Y_TO_X;
                                failureMode = linkConstraint.getFailureMode();
                                break;
                            }
                        }
                    }

                    // With THROW_EXCEPTION the chosen direction must succeed. Otherwise a cycle
                    // leads to the opposite direction, which throws if it also fails, so the edge
                    // ends directed or the run stops.
                    if(failureMode == LinkConstraintFailureMode.THROW_EXCEPTION) {
                        tryDirectLink(tuple, proposedDirection, network, fixedLinks, true);
                    } else {
                        boolean tryAgain = tryDirectLink(tuple, proposedDirection, network, fixedLinks, false);
                        if(tryAgain == false) {
                            // one more try (with exception this time)
                            proposedDirection = (proposedDirection == EdgeType.X_TO_Y) ? EdgeType.Y_TO_X : EdgeType.X_TO_Y;
                            tryDirectLink(tuple, proposedDirection, network, fixedLinks,true);
                        }
                    }

                    options.checkCancelled();

                    hasChange = true;
                    // Only one choice is made per stall, so the rules can spread its effects
                    // before anything else is chosen.
                    break;
                }

            }
        } while(hasChange);
    }

    /**
     * Counts variables whose value type is DISCRETE; createCandidateLinks uses the count only as a
     * test for more than zero.
     */
    private static int countDiscrete(List<Variable> variables){
        int count = 0;
        for(int i=0; i < variables.size(); i++){
            if(variables.get(i).getValueType() == VariableValueType.DISCRETE){
                count++;
            }
        }
        return count;
    }

    /**
     * Same count for CONTINUOUS variables.
     */
    private static int countContinuous(List<Variable> variables){
        int count = 0;
        for(int i=0; i < variables.size(); i++){
            if(variables.get(i).getValueType() == VariableValueType.CONTINUOUS){
                count++;
            }
        }
        return count;
    }

    /**
     * Creates an edge for each pair of groups with no recorded family in the requested temporal
     * range, then adds edges forced by A_TO_B and A_TO_B_OR_B_TO_A constraints. A pair of two
     * temporal nodes is tried at each offset from minimumTemporalOrder to maximumTemporalOrder;
     * any other pair only at offset 0 and only when minimumTemporalOrder is 0. Offset-0 edges are
     * undirected; lagged edges are created as Y_TO_X, matching the family lookup that puts b at
     * offset -time and a at 0.
     */
    private static List<Edge> createCandidateLinks(
            NodeIndex nodeIndex,
            FamilyRegistry families,
            PCStructuralLearningOptions options,
            int minimumTemporalOrder,
            int maximumTemporalOrder){

        NodeGroupList groups = nodeIndex.groups;

        List<Edge> newlyCreatedLinks = new ArrayList<Edge>();

        for(int i=0;i < groups.size();i++) {
            NodeGroup2 a = groups.getItem(i);

            Node nodeA = a.getNode();

            int discreteCountA = countDiscrete(nodeA.getVariables());

            // Both loops cover all groups, so every ordered pair, including a group with itself,
            // is visited; the branches below narrow that down.
            for (int k = 0; k < groups.size(); k++){
                NodeGroup2 b = groups.getItem(k);

                Node nodeB = b.getNode();

                int continuousCountB = countContinuous(nodeB.getVariables());

                if(nodeA.getTemporalType() == TemporalType.TEMPORAL &&
                   nodeB.getTemporalType() == TemporalType.TEMPORAL) {

                    // Example with range 0..2 and temporal a and b: offset 0 is tried once per
                    // unordered pair with a != b, while offsets 1 and 2 are tried in both orders
                    // and for a with itself.
                    for (int time = minimumTemporalOrder; time <= maximumTemporalOrder; time++) {

                        // ignore node against itself
                        if (time == 0 && nodeA == nodeB) {
                            continue;
                        }

                        // ignore duplicates
                        if (time == 0 && k < i) {
                            continue;
                        }

                        // no discrete to continuous links
                        if (time > 0 && discreteCountA > 0 && continuousCountB > 0) {
                            continue;
                        }

                        // false means a separating family was recorded for the pair at these
                        // offsets, so no edge is made; only pairs with no family become
                        // candidates.
                        if(families.hasNoFamilies(a,0,b,-time) == false){
                            continue;
                        }

                        // Reached only when a temporal candidate is about to be added, so any link
                        // constraint combined with temporal candidates fails here, even one naming
                        // other nodes.
                        if(options.getLinkConstraints().size() > 0){
                            throw new UnsupportedOperationException("Link constraints not supported with temporal variables");
                        }

                        addLink(nodeIndex,a,b,time,(time != 0) ? EdgeType.Y_TO_X : EdgeType.UNDIRECTED,options,newlyCreatedLinks);
                    }
                } else {
                    // ignore duplicates
                    if(k <= i){
                        continue;
                    }

                    // only create if indicated
                    if(minimumTemporalOrder != 0){
                        continue;
                    }

                    // A temporal end is looked up at offset 0 and a non-temporal end with null,
                    // the convention also used by orientColliders and the output step.
                    if(families.hasNoFamilies(a,(nodeA.getTemporalType() == TemporalType.TEMPORAL) ? 0 : null,b,(nodeB.getTemporalType() == TemporalType.TEMPORAL) ? 0 : null) == false){
                        continue;
                    }

                    // A NOT_A_TO_B_OR_B_TO_A constraint on this pair, in either order, blocks the
                    // edge even when no family was recorded.
                    boolean proposed = true;

                    // check it is not already an illegal link

                    for(LinkConstraint linkConstraint : options.getLinkConstraints()){

                        // apply constraint
                        if (linkConstraint.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A) {
                            if (linkConstraint.getA() == nodeA && linkConstraint.getB() == nodeB ||
                                    (linkConstraint.getA() == nodeB && linkConstraint.getB() == nodeA)) {
                                proposed = false;
                                break;
                            }
                        }
                    }

                    if(proposed){

                        addLink(nodeIndex,a,b,null,EdgeType.UNDIRECTED,options,newlyCreatedLinks);
                    }
                }
            }
        }

        // apply link constraints
        for(LinkConstraint linkConstraint : options.getLinkConstraints()){

            NodeGroup2 A = nodeIndex.groups.findByNode(linkConstraint.getA());
            NodeGroup2 B = nodeIndex.groups.findByNode(linkConstraint.getB());

            // The temporal check comes before the order test, so a constraint on a temporal node
            // throws in both calls from runLearning.
            if(A.getNode().getTemporalType() == TemporalType.TEMPORAL ||
               B.getNode().getTemporalType() == TemporalType.TEMPORAL){
                throw new UnsupportedOperationException();
            }

            // only create if indicated
            if(minimumTemporalOrder > 0){
                continue;
            }

            // A_TO_B and A_TO_B_OR_B_TO_A force adjacency: if the search separated the pair, an
            // undirected edge is added anyway, and the getEdgeTo check prevents a second edge when
            // one already exists.
            boolean proposed = linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B || linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B_OR_B_TO_A;
            if(proposed && A.getDelegate().getEdgeTo(B) == null) {
                addLink(nodeIndex, A, B, null, EdgeType.UNDIRECTED, options, newlyCreatedLinks);
            }
        }

        return newlyCreatedLinks;
    }

    /**
     * Registers a new edge in the pending list, the caller's list and the edge sets of both
     * groups; a self edge, as made for a lagged node with itself, is added to its group once.
     */
    private static Edge addLink(
            NodeIndex nodeIndex,
            NodeGroup2 a,
            NodeGroup2 b,
            Integer order,
            EdgeType edgeType,
            PCStructuralLearningOptions options,
            List<Edge> newlyCreatedLinks){

        Edge tuple = new Edge(a,b,order);
        tuple.type = edgeType;
        nodeIndex.pending.add(tuple);
        newlyCreatedLinks.add(tuple);
        a.getDelegate().add(tuple);
        if(a != b) {
            b.getDelegate().add(tuple);
        }

        options.checkCancelled();

        return tuple;
    }

    /**
     * For each group c and each path c - a - b over same-time edges where c and b are not
     * adjacent, decides whether a is a collider and, if so, tries to set c -> a and b -> a
     * together. a is taken as a collider unless a family recorded between a variable of c and a
     * variable of b has a conditioner on a's node.
     */
    private static void orientColliders(
            Variable[] variables,
            FamilyRegistry families,
            NodeGroupList groups,
            PCStructuralLearningOptions learningOptions,
            Network network,
            List<Link> fixedLinks){

        // Fewer than three variables cannot form a path c - a - b. The test counts variables, so
        // two nodes with several variables each still go on, and the b == c check below handles
        // them.
        if(variables.length <= 2){
            // no possible colliders
            return;
        }

        int nodeCount = groups.size();

        for (int k = 0; k < nodeCount; k++) {

            NodeGroup2 c = groups.getItem(k);

            // check each combination
            for (Edge pendingA : c.getDelegate()) {

                // Lagged edges are ignored; only order 0 or null edges exist here, since
                // orientLinks runs before the lagged pass.
                if(pendingA.order != null && pendingA.order > 0){
                    continue;
                }

                NodeGroup2 a = pendingA.getOther(c);

                // True when pendingA already points from a to c; a collider needs c -> a, so that
                // edge is skipped.
                boolean hasLinkAtoC = (
                        (pendingA.x == c && pendingA.type == EdgeType.Y_TO_X) ||
                                (pendingA.y == c && pendingA.type == EdgeType.X_TO_Y));

                if(hasLinkAtoC){
                    // no point in getting dependencies for these
                    continue;
                }

                for (Edge pendingB : a.getDelegate()) {

                    if(pendingB.order != null && pendingB.order > 0){
                        continue;
                    }

                    NodeGroup2 b = pendingB.getOther(a);

                    // True when pendingB already points from a to b, which rules out the b -> a
                    // half of the collider.
                    boolean hasLinkBtoC = (
                            (pendingB.x == b && pendingB.type == EdgeType.Y_TO_X) ||
                                    (pendingB.y == b && pendingB.type == EdgeType.X_TO_Y));

                    if(hasLinkBtoC){
                        // no point in getting dependencies for these
                        continue;
                    }

                    // Both halves directed here means both already point into a, so nothing
                    // remains to set.
                    if (pendingA.type != EdgeType.UNDIRECTED && pendingB.type != EdgeType.UNDIRECTED){
                        continue;
                    }

                    if(b == c){
                        continue;
                    }

                    // A collider needs c and b non-adjacent.
                    if(c.getDelegate().hasEdgeTo(b)){
                        // link already exists between B and C
                        continue;
                    }

                    // candidate collider: c -> a <- b
                    boolean isCollider;

                    if (a.getValueType() == VariableValueType.DISCRETE &&
                        (c.getValueType() == VariableValueType.CONTINUOUS ||
                         b.getValueType() == VariableValueType.CONTINUOUS)){
                        // skip if A is Discrete, but either C or B are Continuous (otherwise we could end up with Continuous -> Discrete)
                        isCollider = false;
                    } else {
                        Integer cIndex = null;
                        Integer bIndex = null;

                        if (c.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                            cIndex = 0;
                        }
                        if (b.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                            bIndex = 0;
                        }

                        // c and b are non-adjacent here, so a missing family is only accepted when
                        // a NOT_A_TO_B_OR_B_TO_A constraint kept them apart in
                        // createCandidateLinks; otherwise an IllegalStateException is thrown.
                        boolean independent = families.hasNoFamilies(c, cIndex, b, bIndex);

                        if (independent) {
                            // only allowed when the pair is explicitly prohibited from linking
                            boolean isConfoundingOk = false;
                            for (LinkConstraint linkConstraint : learningOptions.getLinkConstraints()) {
                                if(linkConstraint.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A){
                                    if(linkConstraint.getA() == c.getNode() && linkConstraint.getB() == b.getNode() ||
                                       linkConstraint.getB() == c.getNode() && linkConstraint.getA() == b.getNode()){
                                        isConfoundingOk = true;
                                        break;
                                    }
                                }
                            }
                            if(isConfoundingOk == false){
                                throw new IllegalStateException();
                            }
                        }

                        // not a collider if any separating set between C and B contains A
                        isCollider = true;
                        // The labelled break leaves all three loops at the first conditioner on
                        // a's node, since one is enough to rule out the collider.
                        search:
                        for (Variable cVariable : c.getVariables()) {
                            for (Variable bVariable : b.getVariables()) {

                                List<Family> variableFamilies = families.getFamilies(cVariable, cIndex, bVariable, bIndex);

                                for (int g = 0; g < variableFamilies.size(); g++) {
                                    Family family = variableFamilies.get(g);

                                    for (int z = 0; z < family.getConditioners().size(); z++) {
                                        TimedVariable conditioner = family.getConditioners().get(z);
                                        if (conditioner.getVariable().getNode() == a.getNode()) {
                                            isCollider = false;
                                            break search;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (isCollider) {
                        // c -> a <- b  is a collider

                        List<Edge> orientateTuples = new ArrayList<Edge>();
                        List<EdgeType> orientateTypes = new ArrayList<EdgeType>();

                        // Only undirected halves are proposed, each directed toward a from
                        // whichever end holds c or b.
                        if(pendingA.type == EdgeType.UNDIRECTED){
                            orientateTuples.add(pendingA);
                            orientateTypes.add((pendingA.x == c) ? EdgeType.X_TO_Y : EdgeType.Y_TO_X);
                        }
                        if(pendingB.type == EdgeType.UNDIRECTED){
                            orientateTuples.add(pendingB);
                            orientateTypes.add((pendingB.x == b) ? EdgeType.X_TO_Y : EdgeType.Y_TO_X);
                        }

                        // Both directions are checked against the DAG together and applied only if
                        // both fit; on a cycle nothing changes and the edges stay undirected for
                        // the rules.
                        boolean success = tryDirectLinks(orientateTuples, orientateTypes, network, fixedLinks, false);

                        if(success){

                            learningOptions.checkCancelled();
                        }
                    }
                }
            }
        }
    }

    /**
     * Single-edge form of tryDirectLinks, with the same all-or-nothing and throwing behaviour.
     */
    private static boolean tryDirectLink(
            Edge tuple,
            EdgeType order,
            Network network,
            List<Link> fixedLinks,
            boolean throwOnFailure){

        return tryDirectLinks(
                Collections.singletonList(tuple),
                Collections.singletonList(order),
                network,fixedLinks,throwOnFailure);
    }

    /**
     * Builds a new list, so fixedLinks itself is untouched when a proposal is rejected.
     */
    private static List<Link> concatLinks(List<Link> current, Link[] links){
        List<Link> combined = new ArrayList<Link>(current);
        for(int i=0;i < links.length;i++){
            combined.add(links[i]);
        }
        return combined;
    }

    // Returns false when the links would create a cycle, unless throwOnFailure is set
    private static boolean tryDirectLinks(
            List<Edge> tuples,
            List<EdgeType> types,
            Network network,
            List<Link> fixedLinks,
            boolean throwOnFailure){

        // Every proposed type must be a direction and every edge still undirected; breaking either
        // is reported with IllegalStateException before anything is checked.
        for(EdgeType type : types){
            if(type == EdgeType.UNDIRECTED){
                throw new IllegalStateException();
            }
        }

        for(Edge edge : tuples){
            if(edge.type != EdgeType.UNDIRECTED){
                throw new IllegalStateException();
            }
        }

        // check links+new links+constraint links do not introduce cycles
        Link[] newLinks = new Link[tuples.size()];
        // Each proposal becomes a parent-to-child Link, with a null order mapped to 0; the same
        // Link is stored in fixedLinks if accepted.
        for(int i=0;i < newLinks.length;i++){
            Edge edge = tuples.get(i);
            EdgeType type = types.get(i);

            Node from = (type == EdgeType.X_TO_Y) ? edge.x.getNode() : edge.y.getNode();
            Node to = (type == EdgeType.X_TO_Y) ? edge.y.getNode() : edge.x.getNode();
            newLinks[i] = new Link(from, to, (edge.order != null ? edge.order : 0));
        }

        // The check covers the network's existing links, every direction accepted earlier in this
        // run and the new ones together. Edge types and fixedLinks change only after it passes, so
        // a rejected group leaves every edge undirected.
        if(Dag.isDag(network,network.getLinks(),concatLinks(fixedLinks,newLinks)))
        {
            // update orientations
            for(int i=0;i < tuples.size();i++){
                Edge edge = tuples.get(i);
                EdgeType type = types.get(i);

                Link link = newLinks[i];

                edge.type = type;

                // add link
                fixedLinks.add(link);
            }
            return true;
        } else {
            if(throwOnFailure){
                // Only a single-edge failure names its nodes and order; a group failure gives a
                // general message.
                if(tuples.size() == 1){
                    Edge edge = tuples.get(0);
                    EdgeType type = types.get(0);

                    Node from = (type == EdgeType.X_TO_Y) ? edge.x.getNode() : edge.y.getNode();
                    Node to = (type == EdgeType.X_TO_Y) ? edge.y.getNode() : edge.x.getNode();

                    throw new IllegalStateException(String.format("Failed to add link from [%s] to [%s] at time [%s], because it would not be a Directed Acyclic Graph (DAG).",
                            from,to,edge.order));
                }

                throw new IllegalStateException("Failed to add multiple links, because it would not be a Directed Acyclic Graph (DAG).");
            }
        }

        return false;
    }

    /**
     * Directs the undirected edge a - d as a -> d when some c and b exist with a - c undirected,
     * an edge between c and b, a adjacent to b, and b -> d already set. Returns true only when a
     * direction was accepted; a cycle makes it move on to the next candidate instead of throwing.
     */
    private static boolean applyRule4(
            NodeGroup2 a,
            NodeGroup2 d,
            Edge tuple_A_D,
            Network network,
            List<Link> fixedLinks){

        // Only same-time edges reach the rules, so a lagged edge here breaks that invariant.
        if(tuple_A_D.order != null && tuple_A_D.order > 0){
            throw new IllegalStateException();
        }

        // look for A - C, C - B, A - B and B -> D

        // A needs at least three links
        if(a.getDelegate().size() < 3){
            // no candidate node C
            return false;
        }

        for(Edge tuple_A_C : a.getDelegate()){
            if(tuple_A_C.order != null && tuple_A_C.order > 0){
                continue;
            }

            NodeGroup2 c = tuple_A_C.getOther(a);

            if(tuple_A_C.type != EdgeType.UNDIRECTED){
                continue;
            }

            if(c == d){
                continue;
            }

            for(Edge tuple_C_B : c.getDelegate()){
                if(tuple_C_B.order != null && tuple_C_B.order > 0){
                    continue;
                }

                NodeGroup2 b = tuple_C_B.getOther(c);

                // b must be distinct from a and d, so the pattern involves a node beyond the edge
                // being oriented.
                if(b == a || b == d){
                    continue;
                }

                if(a.getDelegate().hasEdgeTo(b) == false){
                    continue;
                }

                Edge tuple_B_D = b.getDelegate().getEdgeTo(d);

                if(tuple_B_D == null){
                    continue;
                }

                boolean Bd;

                // The b - d edge may store either end as x, so the check first finds which end is
                // b; ends that are not exactly b and d are an inconsistency.
                if(tuple_B_D.y == d){
                    if(tuple_B_D.x != b){
                        throw new IllegalStateException();
                    }
                    Bd = tuple_B_D.type == EdgeType.X_TO_Y;
                } else {
                    if(tuple_B_D.y != b || tuple_B_D.x != d){
                        throw new IllegalStateException();
                    }
                    Bd = tuple_B_D.type == EdgeType.Y_TO_X;
                }

                if(Bd == false){
                    continue;
                }

                // Each rule skips a proposal that would make a continuous node the parent of a
                // discrete one and looks for another pattern.
                if(d.getValueType() == VariableValueType.DISCRETE && a.getValueType() == VariableValueType.CONTINUOUS){
                    continue;
                }

                // A - D is undirected, so direct it A -> D

                EdgeType proposedOrder = (tuple_A_D.x == a) ? EdgeType.X_TO_Y : EdgeType.Y_TO_X;

                boolean success = tryDirectLink(tuple_A_D,proposedOrder,network,fixedLinks,false);
                if( success) {
                    return true;
                } else {
                    continue;
                }
            }
        }

        return false;
    }

    /**
     * Directs a - d as a -> d when a has two undirected neighbours b and c that both already point
     * into d. Unlike applyRule4 and orientNonCollider, a proposal that fails the DAG check throws.
     */
    private static boolean avoidSplitTriangleCycle(
            NodeGroup2 a,
            NodeGroup2 d,
            Edge tuple_A_D,
            Network network,
            List<Link> fixedLinks){

        if(tuple_A_D.order != null && tuple_A_D.order > 0){
            throw new IllegalStateException();
        }

        for(Edge tuple_A_C : a.getDelegate()){
            if(tuple_A_C.order != null && tuple_A_C.order > 0){
                continue;
            }

            // A - C is undirected

            if(tuple_A_C.type != EdgeType.UNDIRECTED){
                continue;
            }

            NodeGroup2 c = tuple_A_C.getOther(a);

            for(Edge tuple_A_B : a.getDelegate()){
                if(tuple_A_B.order != null && tuple_A_B.order > 0){
                    continue;
                }

                // Breaking when the inner walk reaches c keeps only neighbours b listed before c
                // in a's edge set, so each unordered pair {b, c} is examined once, with c as the
                // later one.
                NodeGroup2 b = tuple_A_B.getOther(a);
                if(b == c){
                    break;
                }

                // A - B is undirected

                if(tuple_A_B.type != EdgeType.UNDIRECTED){
                    continue;
                }

                // C -> D

                Edge tuple_C_D = d.getDelegate().getEdgeTo(c);

                if(tuple_C_D == null){
                    continue;
                }

                boolean CD;
                if(tuple_C_D.x == c){
                    if(tuple_C_D.y != d){
                        throw new IllegalStateException();
                    }
                    CD = tuple_C_D.type == EdgeType.X_TO_Y;
                } else {
                    if(tuple_C_D.y != c || tuple_C_D.x != d){
                        throw new IllegalStateException();
                    }
                    CD = tuple_C_D.type == EdgeType.Y_TO_X;
                }

                if(CD == false){
                    continue;
                }

                // B -> D

                Edge tuple_B_D = d.getDelegate().getEdgeTo(b);

                if(tuple_B_D == null){
                    continue;
                }

                boolean BD;
                if(tuple_B_D.x == b){
                    if(tuple_B_D.y != d){
                        throw new IllegalStateException();
                    }
                    BD = tuple_B_D.type == EdgeType.X_TO_Y;
                } else {
                    if(tuple_B_D.y != b || tuple_B_D.x != d){
                        throw new IllegalStateException();
                    }
                    BD = tuple_B_D.type == EdgeType.Y_TO_X;
                }

                if(BD == false){
                    continue;
                }

                if(d.getValueType() == VariableValueType.DISCRETE && a.getValueType() == VariableValueType.CONTINUOUS){
                    continue;
                }

                // A - D is undirected, so direct it A -> D

                EdgeType proposedOrder = (tuple_A_D.x == a) ? EdgeType.X_TO_Y : EdgeType.Y_TO_X;

                // throwOnFailure is true, so reaching return true means the direction was
                // accepted.
                tryDirectLink(tuple_A_D,proposedOrder,network,fixedLinks,true);

                return true;
            }
        }

        return false;
    }

    /**
     * Directs a - b as a -> b when some c has a -> c and c -> b, since b -> a would then close the
     * cycle a -> c -> b -> a. Throws if the proposed direction itself fails the DAG check.
     */
    private static boolean avoidRatRunCycle(
            NodeGroup2 a,
            NodeGroup2 b,
            Edge tuple_A_B,
            Network network,
            List<Link> fixedLinks){

        if(tuple_A_B.order != null && tuple_A_B.order > 0){
            throw new IllegalStateException();
        }

        for(Edge tuple : a.getDelegate()){
            if(tuple.order != null && tuple.order > 0){
                continue;
            }

            if(tuple.type == EdgeType.UNDIRECTED){
                continue;
            }

            NodeGroup2 c = tuple.getOther(a);

            // The outer edge is directed while a - b is undirected, so a directed edge from a to b
            // would be a second edge between the same pair.
            if(c == b){
                throw new IllegalStateException();
            }

            // A -> C
            boolean CA;
            // Example: an edge stored with x = c, y = a and type Y_TO_X counts as a -> c.
            if(tuple.x == a){
                if(tuple.y != c){
                    throw new IllegalStateException();
                }
                CA = tuple.type == EdgeType.X_TO_Y;
            } else {
                if(tuple.x != c || tuple.y != a){
                    throw new IllegalStateException();
                }
                CA = tuple.type == EdgeType.Y_TO_X;
            }


            if(CA == false){
                continue;
            }

            // Undirected or missing c - b edges fail the pattern; only c -> b counts.
            Edge tuple_C_B = c.getDelegate().getEdgeTo(b);

            if(tuple_C_B == null){
                continue;
            }

            // C -> B
            boolean CB;
            if(tuple_C_B.x == c){
                if(tuple_C_B.y != b){
                    throw new IllegalStateException();
                }
                CB = tuple_C_B.type == EdgeType.X_TO_Y;
            } else {
                if(tuple_C_B.x != b || tuple_C_B.y != c){
                    throw new IllegalStateException();
                }
                CB = tuple_C_B.type == EdgeType.Y_TO_X;
            }

            if(CB == false){
                continue;
            }

            if(b.getValueType() == VariableValueType.DISCRETE && a.getValueType() == VariableValueType.CONTINUOUS){
                continue;
            }

            // A - B is undirected, so direct it A -> B

            EdgeType proposedOrder = (tuple_A_B.x == a) ? EdgeType.X_TO_Y : EdgeType.Y_TO_X;

            tryDirectLink(tuple_A_B,proposedOrder,network,fixedLinks,true);

            return true;
        }

        return false;
    }

    /**
     * Directs a - b as a -> b when some c points into a and is not adjacent to b, because b -> a
     * would add a new collider c -> a <- b. Only the first qualifying c is used: its DAG check
     * result is returned, so a cycle there gives false without trying other c, and the caller then
     * tries the opposite roles.
     */
    private static boolean orientNonCollider(
            NodeGroup2 a,
            NodeGroup2 b,
            Edge tuple_A_B,
            Network network,
            List<Link> fixedLinks){

        if(tuple_A_B.order != null && tuple_A_B.order > 0) {
            throw new IllegalStateException();
        }

        // For example:
        //
        // C -> A
        // C and B not adjacent
        //
        // where A - B is the candidate
        //
        // orient A -> B

        for(Edge tuple_A_C : a.getDelegate()){

            // may be temporal
            if(tuple_A_C.order != null && tuple_A_C.order > 0){
                continue;
            }

            NodeGroup2 c = tuple_A_C.getOther(a);
            if(c == b){
                continue;
            }

            // C and B already adjacent
            if(c.getDelegate().hasEdgeTo(b) == true){
                // Adjacent c and b would not form a collider with b -> a, so such a c gives no
                // reason to orient.
                continue;
            }

            // get C -> A
            boolean AC;
            // Example: x = c, y = a with X_TO_Y reads as c -> a; with the ends swapped, Y_TO_X
            // reads the same way.
            if(tuple_A_C.x == c){
                if(tuple_A_C.y != a){
                    throw new IllegalStateException();
                }
                AC = tuple_A_C.type == EdgeType.X_TO_Y;
            } else {
                if(tuple_A_C.x != a || tuple_A_C.y != c){
                    throw new IllegalStateException();
                }
                AC = tuple_A_C.type == EdgeType.Y_TO_X;
            }

            if(AC == false){
                continue;
            }

            if(b.getValueType() == VariableValueType.DISCRETE && a.getValueType() == VariableValueType.CONTINUOUS){
                continue;
            }


            // go from A to B
            EdgeType proposedOrder = (tuple_A_B.x == a) ? EdgeType.X_TO_Y : EdgeType.Y_TO_X;

            return tryDirectLink(tuple_A_B, proposedOrder, network, fixedLinks,false);
        }

        return false;
    }
}
