/*
 * Instances compute the upper tail of a beta distribution, and the static methods drive the PC
 * search. runSearch checks that all variables share one network, loads constraints into a
 * LinkConstraintMatrix and a FamilyRegistry, drops constant discrete variables, and then
 * enumerates candidates. It tests contemporal pairs with a growing conditioner count when order is
 * 0, then tests lagged pairs of temporal variables for each order up to maximumOrder. Candidates
 * collect in a CandidateBuffer and are flushed through runBatch into processCandidates. That
 * method runs the tester, records minimum distances, registers families whose lower bound passes
 * the significance level, and forwards results to the callback. The FamilyRegistry is shared and
 * mutated as results arrive, so families registered at lower conditioner counts make later pairs
 * get skipped.
 */
package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Beta distribution survival function, together with the independence testing steps of the PC algorithm.
 */
class PcSearch
{
    /**
     * Shape parameters; the constructor rejects zero or negative values.
     */
    private double alpha;
    private double beta;
    /**
     * Beta function of the two shapes, computed once so that survival can divide the incomplete
     * beta by it.
     */
    private double normalizer;

    public PcSearch(double alpha, double beta)
    {
        if(alpha<=0)
            throw new IllegalArgumentException();

        if(beta<=0)
            throw new IllegalArgumentException();

        this.alpha = alpha;
        this.beta = beta;
        this.normalizer = SpecialFunctions.betaFunction(alpha, beta);
    }

    /**
     * Returns the probability mass above key, clamped at the ends of the (0,1) support: key = -0.5
     * gives 1.0 and key = 1.0 gives 0.0 without touching the special functions.
     */
    public final double survival(double key)
    {
        double p;

        // 1-cdf gives P(X>key), with the cdf taken as 0 below the support and 1 above it
        if(key<=0.0)
        {
            p=1.0;
        }
        else if(key>=1.0)
        {
            return 0.0;
        }
        else
        {
            double cdf = SpecialFunctions.incompleteBeta(alpha,beta,key) / normalizer;
            p = 1.0 - cdf;
        }
        
        return p;
    }

    /**
     * Creates a fresh MinimumDistanceTable and FamilyRegistry for the network, so no registrations
     * carry over between calls. Note that this method takes maximumOrder before order, while
     * runSearch takes them the other way round.
     */
    static void run(Network network,
                    EvidenceReaderCommand command,
                    List<Variable> userVariables,
                    Callback<BoundedEdgeCandidate> callback,
                    IndependenceTester tester,
                    LinkConstraintCollection constraints,
                    PCStructuralLearningOptions options,
                    NodeIndex index,
                    int maximumOrder, int order) {
        MinimumDistanceTable minimumDistances = new MinimumDistanceTable(network);
        FamilyRegistry families = new FamilyRegistry(network);

        runSearch(command, userVariables.toArray(new Variable[userVariables.size()]), callback, tester, constraints, options, order, maximumOrder, minimumDistances, families, index);
    }

    /**
     * Progress reporting is optional; with no progress sink this method does nothing.
     */
    private static void reportProgress(PCStructuralLearningOptions options, String message)
    {
        if (options.getProgress() == null)
            return;
        options.getProgress().update(new PCStructuralLearningProgressInfo(message));
    }

    /**
     * Requires a reader, variables, options and a tester, and at least one variable. Constraints,
     * the callback and index may be null, but index must be present once any usable temporal
     * variable exists.
     */
    static void runSearch(EvidenceReaderCommand command,
                    Variable[] userVariables,
                    Callback<BoundedEdgeCandidate> callback,
                    IndependenceTester tester,
                    LinkConstraintCollection constraints,
                    PCStructuralLearningOptions options,
                    int order, int maximumOrder, MinimumDistanceTable minimumDistances, FamilyRegistry families, NodeIndex index) {
        if(command==null) throw new NullPointerException("reader");
        if(userVariables==null) throw new NullPointerException("variables");
        if(options==null) throw new NullPointerException("options");
        if(tester==null) throw new NullPointerException("calculator");

        if(userVariables.length==0)
            throw new IllegalArgumentException("Zero variables detected");

        // Cancellation is checked before any validation or search work starts.
        checkCancelled(options);

        Network network=null;

        // The network is taken from the first variable; every later variable must be non-null,
        // belong to a node, and share that same network instance, otherwise the method throws.
        for(int x=0; x<userVariables.length; x++)
        {
            Variable v;
            if((v=userVariables[x])==null) throw new IllegalArgumentException("Variables cannot be null");
            Node node;

            if((node=v.getNode())==null)
                throw new IllegalArgumentException("variables must belong to nodes");

            if(node.getNetwork() ==null)
                throw new IllegalArgumentException("Node does not belong to a network");

            if(network ==null)
                network = node.getNetwork();
            else if(network != node.getNetwork())
                throw new IllegalArgumentException("Variables belong to different networks");
        }

        // The matrix is sized by the network's node count because entries are keyed by node index.
        LinkConstraintMatrix linkConstraints = new LinkConstraintMatrix(network.getNodes().size());

        if(constraints !=null)
        {
            for(LinkConstraint c : constraints)
            {
                // Directed and either-direction constraints go to the matrix, where add throws for
                // temporal nodes; testIndependences then skips any pair the matrix finds.
                if(c.getMethod() == LinkConstraintMethod.A_TO_B || c.getMethod() == LinkConstraintMethod.A_TO_B_OR_B_TO_A)
                {
                    linkConstraints.add(c);
                }

                // A forbidden-link constraint is turned into a pre-registered family. Later family
                // lookups for this pair are then non-empty, and the pair is handled as already
                // separated.
                if (c.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A)
                {
                    // only single-variable, contemporal nodes are supported

                    if(!(c.getA().getVariables().size()==1 && c.getB().getVariables().size()==1))
                        throw new UnsupportedOperationException("Constraint not supported for nodes with multiple variables");

                    if((c.getA().getTemporalType() != TemporalType.CONTEMPORAL) ||
                       (c.getB().getTemporalType() != TemporalType.CONTEMPORAL))
                        throw new UnsupportedOperationException("Temporal constraints not yet supported.");

                    // get(0) cannot fail here because the size check above has confirmed exactly
                    // one variable per node.
                    Variable a = c.getA().getVariables().get(0);
                    Variable b = c.getB().getVariables().get(0);

                    // register a and b as a family unless one is already registered

                    if(families.getFamilies(a,null,b,null).size() == 0)
                    {
                        families.add(new Family(new TimedVariable(a), new TimedVariable(b)));
                    }
                }
            }
        }

        // Constant discrete variables carry no information to test, so only the remaining
        // variables are enumerated.
        Variable[] usable = filterUsable(userVariables);

        List<Variable> temporalVariables = new ArrayList<>();

        // Temporal variables are drawn from the filtered set, so a constant temporal variable
        // never enters the lagged phase.
        for(int x=0;x<usable.length;x++)
        {
            Variable v = usable[x];

            if(v.getNode().getTemporalType()==TemporalType.TEMPORAL) {
                temporalVariables.add(v);
            }
        }

        Variable[] temporal = temporalVariables.toArray(new Variable[temporalVariables.size()]);

        // The contemporal phase runs only when the search starts at order 0.
        if(order == 0) {

            // Conditioner counts run from 0 to getMaximumConditional inclusive, with cancellation
            // and progress checked for each count.
            for (int conditional = 0; conditional <= options.getMaximumConditional(); conditional++) {

                checkCancelled(options);

                reportProgress(options, String.format("Testing order %d, conditional-count %d", 0, conditional));

                // This bound uses the unfiltered count, while the check further down uses the
                // filtered one. For example, 5 user variables with 1 constant give 4 usable;
                // conditional 3 passes this check (3 ≤ 3) but is skipped further down (3 > 2).
                if (conditional > userVariables.length - 2) {
                    // no possible tests
                    break;
                }

                // An effectively final copy is needed so the anonymous callback can capture the
                // loop counter.
                int conditional3 = conditional;

                Callback<CandidateBuffer> batchCallback;

                batchCallback = new Callback<CandidateBuffer>()
                {
                    @Override public final void accept(CandidateBuffer value)
                    {
                        // processCandidates is always told order 0 here, so its sort step applies
                        // whenever conditional is above zero.
                        int order = 0;
                        processCandidates(value, command, conditional3, tester, families, minimumDistances, callback, options, order);
                    }        
                };              

                if (conditional <= usable.length - 2) {

                    CandidateBuffer batch = new CandidateBuffer();

                    // The check above guarantees usable.length ≥ 2, so this scratch array has a
                    // non-negative length.
                    int[] indexes = new int[usable.length - 2];

                    // Each 2-combination of usable indexes goes to the same EdgeTestTask, which
                    // receives the shared batch, the batch callback and the scratch index array.
                    IndependenceComputer.forEachCombination(usable.length, 2,
                        new EdgeTestTask(options, usable, families, linkConstraints, conditional3, batch, batchCallback, usable.length, indexes)
                    );

                    // The final flush for this conditioner count happens before the next count
                    // begins, so registrations from this level are already in the registry for the
                    // next one.
                    runBatch(batch, batchCallback, options, true);
                }
            }
        }

        // The lagged phase runs whenever usable temporal variables exist, whatever the starting
        // order.
        if (temporal.length > 0) {

            // buildIndependence reads index.groups to find existing edges, so a missing index is
            // rejected up front.
            if (index == null) {

                // need knowledge of network
                throw new IllegalArgumentException("Network definition required by this method for temporal nodes");
            }

            // Order 0 is raised to 1 because testIndependences rejects non-positive orders. For
            // example, order 0 gives lags 1..maximumOrder, order 2 gives 2..maximumOrder, and if
            // maximumOrder is below minOrder no lagged test runs.
            int minOrder = order;

            if(minOrder == 0) minOrder = 1;

            for (int o = minOrder; o <= maximumOrder; o++) {

                // Captured copy of the lag for the anonymous callback.
                int theOrder = o;

                for(int conditional = 0; conditional <= options.getMaximumConditional(); conditional++)
                {
                    // Inline form of checkCancelled, run once per conditioner count.
                    if (options.getCancellation().getCancel()) {

                        throw new CancellationException();
                    }

                    reportProgress(options, String.format("Testing order %d, conditional-count %d", o, conditional));

                    // Captured copy of the conditioner count for the anonymous callback.
                    int conditional2 = conditional;

                    // Only temporal variables are passed, so both the tested pair and the
                    // conditioners come from the temporal set.
                    testIndependences(families, linkConstraints, index, temporal, o, conditional2, options, new Callback<CandidateBuffer>() {
                        @Override
                        public final void accept(CandidateBuffer value) {
                            processCandidates(value, command, conditional2, tester, families, minimumDistances, callback, options, theOrder);
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps continuous variables and discrete variables whose state count is not 1, in their
     * original order; for example, a discrete variable with the single state {yes} is dropped.
     */
    private static Variable[] filterUsable(Variable[] variables)
    {
        List<Variable> list = new ArrayList();

        for(int i=0; i<variables.length; i++)
        {
            Variable v = variables[i];

            boolean discrete = v.getValueType() == VariableValueType.DISCRETE;

            boolean constant = discrete && v.getStates().size() == 1;

            if (!constant) {

                list.add(v);
            }
        }

        return list.toArray(new Variable[list.size()]);
    }

    /**
     * Tests every ordered pair (xi, yi), including xi == yi as a self-lag, with x at time 0 and y
     * at time -order. For each pair it tries every combination of conditional other variables,
     * builds a family, and adds it to one batch shared across all pairs.
     */
    private static void testIndependences(FamilyRegistry auxFamilyRegistry, LinkConstraintMatrix linkConstraints, NodeIndex index, Variable[] variables, int order, int conditional, PCStructuralLearningOptions options, Callback<CandidateBuffer> callback)
    {
        // An empty variable set yields no candidates and no flush.
        if(variables.length==0) return;

        // Lags must be at least 1 because y is always placed at time -order.
        if(order<=0) throw new IllegalStateException();

        // The most conditioners any pair can have is length - 1, which happens when x == y.
        if(conditional > variables.length -1) {
            // no possible tests
            return;
        }

        // indexes to use for getting conditioners

        final int[] indexes = new int[variables.length-1];

        // One buffer collects candidates for all pairs; it is flushed whenever ready and finally
        // at the end of the method.
        final CandidateBuffer batch = new CandidateBuffer();

        // Scratch array that buildIndependence fills with how many lags of each conditioner it
        // accepted; it is reused across all combinations.
        final int[] conditioners = new int[conditional];

        for(int xi=0; xi<variables.length; xi++)
        {
            Variable x = variables[xi];

            // x is always the current time slice.
            Integer xTime = 0;
            boolean xContinuous = x.getValueType()==VariableValueType.CONTINUOUS;

            for(int yi=0; yi<variables.length;yi++)
            {
                checkCancelled(options);

                Variable y = variables[yi];

                // y is always the slice that lies order steps in the past.
                Integer yTime = -order;

                boolean yContinuous = y.getValueType()==VariableValueType.CONTINUOUS;

                // skip pairs already registered as a family
                if (auxFamilyRegistry.getFamilies(x,xTime,y,yTime).size() > 0) {

                    // The pair is already separated by a registered family, so no further test is
                    // built for it.
                    continue;
                }

                if (linkConstraints.find(x.getNode(),xTime,y.getNode(),yTime)!=null) {

                    // constrained pair, not tested
                    continue;
                }

                // With no conditioners the family still gets the lagged copies of x and y that
                // buildIndependence adds. The flush call here passes finished as false, so the
                // buffer is handled early only when it is full enough.
                if(conditional==0)
                {
                    // An empty conditioner list matches the zero-length scratch array, which
                    // satisfies buildIndependence's precondition.
                    final Family f = buildIndependence(order,x,y,new ArrayList<Variable>(0), auxFamilyRegistry, index, conditioners);

                    batch.add(f);
                    runBatch(batch, callback, options, false);
                }
                else
                {
                    // With 4 variables, xi = 1 and yi = 3 exclude two indexes, giving [0, 2] and
                    // available = 2; xi = yi = 2 excludes one, giving [0, 1, 3] and available = 3.
                    int available = x==y ? variables.length-1 : variables.length-2;

                    if(conditional>available)
                    {
                        // no possible tests
                        continue;
                    }

                    // Fills the scratch array with every index except xi and yi, so the
                    // combinations below map to the other variables.
                    excludeIndices(variables.length, indexes, xi, yi);

                    // Each combination picks positions in 0..available-1, which are mapped through
                    // indexes to actual variables.
                    IndependenceComputer.forEachCombination(available, conditional, new Callback<int[]>() {
                        @Override
                        public void accept(int[] combination) {

                            // Checked per combination because the number of combinations can grow
                            // quickly with conditional.
                            checkCancelled(options);

                            List<Variable> conditionerVariables = new ArrayList();

                            for (int i = 0; i < conditional; i++) {

                                int variableIndex = indexes[combination[i]];
                                Variable c = variables[variableIndex];

                                boolean c2Continuous = c.getValueType() == VariableValueType.CONTINUOUS;

                                // Returning here abandons the whole combination, not just this one
                                // conditioner.
                                if (c2Continuous && !xContinuous && !yContinuous) {

                                    // a continuous conditioner is only used when x or y is continuous
                                    return;
                                }

                                conditionerVariables.add(c);
                            }

                            // buildIndependence resets the scratch counts, so they reflect only
                            // this combination.
                            Family f = buildIndependence(order, x, y, conditionerVariables, auxFamilyRegistry, index, conditioners);

                            // Counts the conditioners that contributed at least one lag. For
                            // example, conditional 2 with counts [1, 0] gives 1, and the family is
                            // dropped.
                            int specifiedCount = 0;

                            for (int i = 0; i < conditioners.length; i++) {

                                if (conditioners[i] > 0) specifiedCount++;
                            }

                            if (specifiedCount == conditional) {

                                // every conditioner was added to the family

                                batch.add(f);
                                runBatch(batch, callback, options, false);
                            }
                        }
                    });
                }
            }
        }

        // Final flush marks the pass as complete so any remaining candidates are handed on.
        runBatch(batch, callback, options, true);
    }

    /**
     * Passes the configured maximum batch size to the buffer; finished is true only after the last
     * candidate of a pass has been added.
     */
    static void runBatch(CandidateBuffer batch, Callback<CandidateBuffer> callback, PCStructuralLearningOptions options, boolean finished)
    {
        final long maximumBatchSize = options.getMaximumBatchSize();
        batch.flushIfReady(callback, finished, maximumBatchSize, null);
    }

    /**
     * Builds a family with x at time 0 and y at time -order, plus conditioning terms for lags 0
     * through order. For order = 2 with x ≠ y: lag 0 adds y and each c; lag 1 adds x, y and each
     * c; lag 2 adds x and each c, because y at -2 is the tested target. Every term must pass
     * isAddable.
     */
    private static Family buildIndependence(int order, Variable x, Variable y, List<Variable> conditioners, FamilyRegistry auxFamilies, NodeIndex index, int[] acceptedLagCounts)
    {
        // The scratch array must have one slot per conditioner.
        if(acceptedLagCounts.length!=conditioners.size()) throw new IllegalStateException();

        // The array is reused across calls, so the counts start from zero each time.
        for(int i=0;i<acceptedLagCounts.length;i++)
            acceptedLagCounts[i]=0;

        List<TimedVariable> list = new ArrayList();

        for(int i=0; i<=order;i++)
        {
            Integer time;
            time = -i;

            // x's own lags are added except at time 0. When x == y the oldest lag is also skipped,
            // because it is the tested target.
            if(time!=0 && (time!=-order || x!=y))
            {
                if(auxFamilies.isAddable(x,0,x,time))
                    list.add(new TimedVariable(x,time));
            }

            // y is added at every lag except the target's own time, and never when x == y.
            if(time!=-order && x!=y)
            {
                if(auxFamilies.isAddable(x,0,y,time))
                {
                    boolean accept=true;
                    // A contemporaneous y is kept only if there is no edge between the nodes or
                    // the existing edge points from y to x.
                    if(time==0)
                    {
                        // check the direction of an existing edge between the nodes
                        NodeGroup2 xNode = index.groups.findByNode(x.getNode());
                        NodeGroup2 yNode = index.groups.findByNode(y.getNode());
                        Edge edge;
                        if((edge= xNode.getDelegate().getEdgeTo(yNode))!=null){
                            // Undirected edges are not expected here and abort the search.
                            if(edge.type==EdgeType.UNDIRECTED)
                                throw new IllegalStateException();

                            // The edge may be stored from either end, so the accepted type depends
                            // on which end is xNode; both branches accept only an edge pointing
                            // into x.
                            if(edge.x==xNode)
                            {
                                // An edge that leaves xNode must end at yNode, otherwise the graph
                                // is inconsistent.
                                if(edge.y!=yNode)
                                    throw new IllegalStateException();
                                accept = edge.type==EdgeType.Y_TO_X;
                            }
                            else
                            {
                                if(edge.y!=xNode)
                                    throw new IllegalStateException();
                                accept = edge.type==EdgeType.X_TO_Y;
                            }
                        }
                    }
                    if(accept)
                        list.add(new TimedVariable(y,time));
                }
            }

            // Each conditioner is tried at this lag with the same isAddable and edge-direction
            // rules that apply to y.
            for(int k=0;k<acceptedLagCounts.length;k++)
            {
                final Variable c = conditioners.get(k);

                if(auxFamilies.isAddable(x,0,c,time))
                {
                    boolean accept=true;
                    if(time==0)
                    {
                        // check the direction of an existing edge between the nodes
                        NodeGroup2 xNode = index.groups.findByNode(x.getNode());
                        NodeGroup2 cNode = index.groups.findByNode(c.getNode());
                        Edge edge;
                        if((edge= xNode.getDelegate().getEdgeTo(cNode))!=null){
                            if(edge.type==EdgeType.UNDIRECTED)
                                throw new IllegalStateException();

                            if(edge.x==xNode)
                            {
                                if(edge.y!=cNode)
                                    throw new IllegalStateException();
                                accept = edge.type==EdgeType.Y_TO_X;
                            }
                            else
                            {
                                if(edge.y!=xNode)
                                    throw new IllegalStateException();
                                accept = edge.type==EdgeType.X_TO_Y;
                            }
                        }
                    }

                    if(accept)
                    {
                        // Records that this conditioner contributed, which the caller uses to
                        // require that every conditioner appears at least once.
                        acceptedLagCounts[k]++;
                        list.add(new TimedVariable(c,time));
                    }
                }
            }
        }

        // The family is built from x at time 0, y at time -order, and the accepted lagged terms.
        final Family f = new Family(new TimedVariable(x,0), new TimedVariable(y,-order), list);
        return f;
    }

    /**
     * Throws CancellationException once the options' cancellation flag is set.
     */
    static void checkCancelled(PCStructuralLearningOptions options)
    {
        if(options.getCancellation().getCancel())
            throw new CancellationException();
    }

    /**
     * Returns false only when both counts are positive; for example, (1, 0) is allowed and (1, 1)
     * is not.
     */
    static boolean allowsOrder(int xCount, int yCount) {

        // x and y may not both have parents among the conditioners

        if ((xCount > 0 && yCount > 0)) return false;

        return true;
    }

    /**
     * Writes every value in 0..length-1 except i and j into arr, in ascending order. For example,
     * length 5 with i = 1 and j = 3 gives [0, 2, 4]; when i == j only one value is skipped, and
     * entries past the count written are left untouched.
     */
    static void excludeIndices(int length, int[] arr, int i, int j)
    {
        int c=0;
        for(int index=0;index<length;index++)
        {
            if(index==i)
                continue;
            if(index==j)
                continue;
            arr[c]=index;
            c++;
        }
    }

    /**
     * Runs the tester on one buffered batch, then processes each result in turn; each accepted
     * family is registered immediately, so it affects the skip checks for later results in the
     * same batch.
     */
    private static void processCandidates(CandidateBuffer batch, EvidenceReaderCommand command, int conditional, IndependenceTester tester, FamilyRegistry auxFamilyRegistry, MinimumDistanceTable minimumDistances, Callback<BoundedEdgeCandidate> callback, PCStructuralLearningOptions options, int order)
    {
        // An empty batch never reaches the tester.
        if(batch.size()==0) return;

        // The tester gets the independence, evidence and cancellation settings from the options.
        BoundedEdgeCandidate[] result = tester.test(batch, command, options.getIndependence(), options.getEvidenceOptions(), options.getCancellation());

        checkCancelled(options);

        // Arrays.sort on objects is stable.
        // If two elements are equal, their original order is preserved.

        if(conditional>0 && order ==0)
        {
            // Sorting changes which results are handled first, and that order matters because
            // registrations made inside the loop feed the skip checks below.
            Arrays.sort(result);
        }

        for(int i=0;i<result.length;i++)
        {
            checkCancelled(options);

            BoundedEdgeCandidate r1 = result[i];
            final Family family = r1.getEdge();

            boolean toProcess=true;

            // Minimum distances are recorded only for unconditioned families, using their lower
            // bound.
            if(family.getConditioners().size()==0)
                minimumDistances.set(family, r1.getLowerBound());

            int conditionersSize;

            if((conditionersSize=family.getConditioners().size())!=0)
            {
                TimedVariable x = family.getX();
                TimedVariable y = family.getY();

                // skip pairs already registered as a family
                if (auxFamilyRegistry.getFamilies(x.getVariable(),x.getTime(),y.getVariable(),y.getTime()).size() > 0) {

                    // A pair separated earlier in this batch is skipped entirely, callback
                    // included.
                    continue;
                }

                // If either end lies in the past, the parent-count check is bypassed.
                if((x.getTime()!=null && x.getTime()<0) || (y.getTime()!=null && y.getTime()<0))
                {
                    toProcess=true;
                }
                else
                {
                    // Counts the conditioners already registered in a family with x, and with y,
                    // within the current time slice.
                    int xParents = 0;
                    int yParents = 0;

                    for(int h=0; h<conditionersSize; h++)
                    {
                        TimedVariable c = family.getConditioners().get(h);

                        if (auxFamilyRegistry.getFamilies(x.getVariable(),x.getTime(),c.getVariable(),c.getTime()).size() > 0) {

                            xParents++;
                        }

                        if (auxFamilyRegistry.getFamilies(y.getVariable(),y.getTime(),c.getVariable(),c.getTime()).size() > 0) {

                            yParents++;
                        }

                        // Checked after each conditioner, so processing stops as soon as both
                        // counts are positive.
                        if (!allowsOrder(xParents, yParents)) {

                            toProcess = false;
                            break;
                        }
                    }
                }
            }

            if(toProcess)
            {
                // A family that passes the significance level is registered, and later pairs
                // matching it are skipped.
                boolean accept=r1.satisfiesLowerBound(options.getIndependence().getSignificanceLevel());
                if(accept)
                {
                    auxFamilyRegistry.add(family);
                }

                // Every processed result is forwarded, whether or not it was accepted.
                if(callback!=null)
                {
                    callback.accept(r1);
                }
            }
        }
    }
}
