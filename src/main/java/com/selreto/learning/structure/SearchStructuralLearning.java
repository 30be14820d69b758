/*
 * Learns links between the given nodes by greedy search and score: each node is scored from its
 * parent set by k-fold cross-validation, and the single link addition, removal or reversal that
 * raises the total score most is applied, repeating until nothing improves. The public learn
 * method checks its inputs and runs the search on a copy of the network. It then writes the
 * resulting links back into the caller's network. Per-node scores are kept in a cache, so each
 * round only rescores the nodes a move touches. When the data needs inference, a wrapped reader
 * fills in each case's missing values from a cluster model trained beforehand.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Dag;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.analysis.CrossValidation;
import com.selreto.analysis.CrossValidationActions;
import com.selreto.analysis.CrossValidationNetwork;
import com.selreto.analysis.CrossValidationScore;
import com.selreto.analysis.CrossValidationTestResult;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.data.ReadOptions;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.learning.parameters.InitializationMethod;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;
import com.selreto.learning.parameters.ParameterLearningUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Only the overload taking an EvidenceReaderCommandFactory does any work, because cross-validation
 * needs a fresh reader for each training and test partition. The other overload always throws.
 */
public final class SearchStructuralLearning implements StructuralLearning
{
    /** Not supported for this algorithm.  Please use overload which takes an {@code EvidenceReaderCommandFactory} as the first parameter.
     *
     */
    @Override
    public StructuralLearningOutput learn( EvidenceReaderCommand readerCommand, List<Node> nodes, StructuralLearningOptions options )
    {
        throw new UnsupportedOperationException("Please use another overload of method Learn");
    }
    
    /**
     * Validates the nodes and options, searches on a copy of their network, then adds the found
     * links to the original network and returns one SearchLinkOutput per link. Links added by
     * required link constraints are included. The nodes must start with zero links, so every link
     * the copy ends with came from the search or a constraint.
     */
    public StructuralLearningOutput learn( EvidenceReaderCommandFactory evidenceReaderCommandFactory, List<Node> nodes, StructuralLearningOptions options )
    {
        if (evidenceReaderCommandFactory == null)
        {
            throw new NullPointerException("evidenceReaderCommandFactory");
        }
        if (nodes == null)
        {
            throw new NullPointerException("nodes");
        }
        if (options == null)
        {
            throw new NullPointerException("options");
        }

        // Any options object that is not a SearchStructuralLearningOptions is rejected below,
        // because the search reads partition count, tolerance, stopping and inference settings
        // that only that type carries.
        final SearchStructuralLearningOptions options2 = options instanceof SearchStructuralLearningOptions ? (SearchStructuralLearningOptions) options : null;
        
        if (options2 == null)
        {
            String msg = String.format("options must be of type [%s].", SearchStructuralLearningOptions.class.getName());
            throw new IllegalArgumentException("options: " + msg);
        }
        
        // An empty list is rejected here, which also lets buildCandidateMoves read the network
        // from the first node without a bounds check.
        if (nodes.size() == 0)
        {
            throw new IllegalStateException("Zero nodes detected");
        }
        
        // check nodes all belong to the same network, are contemporal and non-noisy, have zero links, and are not the same instance
        Set<Node> nodeSet = new HashSet<Node>();
        Network network = null;
        // Checks run in a fixed order for each node, so a node failing several of them reports the
        // first: null, zero variables, no network, not contemporal, noisy, has links, duplicate,
        // then a different network from earlier nodes.
        for(int i=0;i<nodes.size();i++)
        {
            Node node = nodes.get(i);
            if (node == null)
            {
                throw new IllegalArgumentException("Nodes contains one or more null entries.");
            }
            if (node.getVariables().size() == 0)
            {
                throw new IllegalStateException(String.format("Node [%s] has zero variables.", node.getName()));
            }
            if (node.getNetwork() == null)
            {
                throw new IllegalStateException("All nodes must belong to a network");
            }
            if (node.getTemporalType() != TemporalType.CONTEMPORAL)
            {
                throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
            }
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes");
            }
            if (node.getLinks().size() > 0)
            {
                throw new UnsupportedOperationException("Network must contain zero links.  To enforce links, use link constraints.");
            }
            // HashSet.add returns false for a node already seen, so passing the same node twice
            // fails rather than being scored twice.
            if (!nodeSet.add(node))
            {
                String msg = String.format("Duplicate node [%s] detected.", node.getName());
                throw new IllegalArgumentException("nodes: " + msg);
            }
            if (node.getNetwork() != null)
            {
                if (network == null)
                {
                    network = node.getNetwork();
                }
                else
                {
                    if (node.getNetwork() != network)
                    {
                        throw new IllegalArgumentException("All nodes must belong to the same network.");
                    }
                }
            }
            else
            {
                throw new IllegalArgumentException("Node does not belong to a network.");
            }
        }
        
        // NOTE: We can only search for Links between known nodes.
        
        // Check link constraints.

        IndependenceComputer.validate(network, nodeSet, options.getLinkConstraints(), true);
        
        // make a network copy.
        
        Network copy = network.copy();

        // Search nodes are found in the copy by name, so the search never changes the caller's
        // network until the final links are written back.
        List<Node> copyNodes = new ArrayList<Node>();
        for (Node node: nodes)
        {
            Node copyNode = copy.getNodes().get(node.getName(), true);
            copyNodes.add(copyNode);
        }

        // Runs the whole search on the copy, leaving its final links in copy.getLinks().
        searchStructure(copy, copyNodes, evidenceReaderCommandFactory, options2);
        
        // update our nodes with the actual links
        
        SearchLinkOutput[] linkOutputs = new SearchLinkOutput[copy.getLinks().size()];

        // The output array follows the order of copy.getLinks(), so outputs and the links added to
        // the original network line up index by index.
        for (int i = 0; i < copy.getLinks().size(); i++)
        {
            Link tempLink = copy.getLinks().get(i);

            // The copied link's endpoints belong to the copy, so the matching nodes in the
            // caller's network are looked up by name before the link is recreated there.
            Node from = network.getNodes().get(tempLink.getFrom().getName(), true);
            Node to = network.getNodes().get(tempLink.getTo().getName(), true);

            // make a link with the same temporal order as our search link.
            Link link = tempLink.copy(from, to, tempLink.getTemporalOrder());

            // Each link is added to the caller's network as soon as it is made, so a failure
            // partway through leaves the earlier links in place.
            network.getLinks().add(link);
            
            linkOutputs[i] = new SearchLinkOutput(link);
        }

        // The list is backed by the array filled above, one entry per link in copy order.
        return new SearchStructuralLearningOutput(Arrays.asList(linkOutputs));
    }

    /**
     * Builds the scoring context for a node's family: the node's own variables as HEAD and its
     * parents' variables as TAIL. When a change is given, the parent set is taken as it would be
     * after that change, without touching the network. For REMOVE the removed parent is skipped.
     * For ADD the new parent is appended. For REVERSE, the old child loses the parent, and the old
     * parent gains the old child as a parent. With a null change, the current parents are used.
     */
    private static NodeContexts buildSearchContext(Node child, StructureChange change)
    {
        // build contexts, which include the node and the node's parents
        List<VariableContext> contexts = new ArrayList<VariableContext>();
        
        // child node
        
        if (child.getTemporalType() != TemporalType.CONTEMPORAL)
        {
            throw new UnsupportedOperationException("This algorithm does not currently support temporal networks.");
        }
        
        if (child.getDistributionOptions().getNoisyType() != NoisyType.NONE)
        {
            throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes.");
        }

        // HEAD node
        for(Variable variable : child.getVariables())
        {
            // Every variable of the child is a HEAD, so a node with several variables is scored as
            // one family.
            contexts.add(new VariableContext(variable, null, HeadTail.HEAD));
        }
                    
        // TAIL nodes (parents)
        // set when the change affects this node
        boolean changed = false;
        // Walks the current incoming links. A removed or reversed link is left out, and every
        // other parent contributes all its variables as TAIL.
        for(Link linkIn : child.getLinksIn())
        {
            Node parent = linkIn.getFrom();
            // A match on the change's from node only counts for REMOVE or REVERSE. For an ADD, an
            // existing link from the same parent falls through and is added normally.
            if (change != null && parent == change.getLink().getFrom())
            {
                if (change.getOperation() == StructureChangeType.REMOVE || change.getOperation() == StructureChangeType.REVERSE)
                {
                    if (change.getLink().getTo() != child)
                    {
                        // A REMOVE or REVERSE whose from node is a parent of this child must point
                        // at this child, otherwise the change belongs to a different family.
                        throw new IllegalStateException();
                    }
                    // skip over removed or reversed parent
                    changed = true;
                    continue;
                }
            }
            
            for(Variable parentVariable : parent.getVariables())
            {
                contexts.add(new VariableContext(parentVariable, null, HeadTail.TAIL));
            }
        }
        
        // Add parent from an added link, or from a reversed link going the other way
        if (change != null)
        {
            // An ADD must target this child. Its from node becomes an extra parent on top of the
            // current ones.
            if (change.getOperation() == StructureChangeType.ADD)
            {
                if (change.getLink().getTo() != child)
                {
                    throw new IllegalStateException();
                }
                for(Variable parentVariable : change.getLink().getFrom().getVariables())
                {
                    contexts.add(new VariableContext(parentVariable, null, HeadTail.TAIL));
                }
                changed = true;
            }
            
            // This branch handles the old parent of a reversed link: the child of link A->B is A
            // here, and B becomes its new TAIL parent.
            if (change.getOperation() == StructureChangeType.REVERSE && change.getLink().getFrom() == child)
            {
                for(Variable parentVariable : change.getLink().getTo().getVariables())
                {
                    contexts.add(new VariableContext(parentVariable, null, HeadTail.TAIL));
                }                
                changed = true;
            }
        }
                
        // A change that neither skipped a parent nor added one does not affect this node. Scoring
        // it would give the unchanged score, so this is treated as a caller error.
        if (change != null && changed == false)
        {
            throw new IllegalStateException();
        }
        
        return new NodeContexts(child, contexts);
    }
    
    /**
     * Scores every search node with its current parents in one cross-validation pass. It returns a
     * map from node to its score pair, used as the starting per-node cache.
     */
    private static Map<Node, DoublePair> createCaseCountCaches(Network copyNetwork, List<Node> copyNodes, EvidenceReaderCommandFactory evidenceReaderCommandFactory, SearchStructuralLearningOptions options2)
    {        
        List<NodeContexts> results = new ArrayList<NodeContexts>();
        
        for(int i=0;i<copyNodes.size();i++)
        {
            Node child = copyNodes.get(i);        
            // A null change means the context is the node's present family, with no move applied.
            results.add(buildSearchContext(child, null));
        }
        
        // scoreContexts returns pairs in the order of the contexts given, which here is the order
        // of copyNodes, so index i belongs to copyNodes.get(i).
        DoublePair[] caseCounts = scoreContexts(copyNetwork, results, evidenceReaderCommandFactory, options2);
        
        Map<Node, DoublePair> caches = new HashMap<Node, DoublePair>();
        
        for(int i=0;i<copyNodes.size();i++)
        {
            caches.put(copyNodes.get(i), caseCounts[i]);
        }
        
        return caches;
    }

    /**
     * Scores many node contexts in one k-fold cross-validation over a single model. Each fold fits
     * parameters for all contexts on the training partition and scores them on the test partition.
     * The per-fold pairs are then summed element by element. The returned array has one pair per
     * context, in the order of nodeContexts.
     */
    private static DoublePair[] scoreContexts(final Network baseNetwork, final List<NodeContexts> nodeContexts, final EvidenceReaderCommandFactory evidenceFactory, final SearchStructuralLearningOptions searchOptions)
    {
        // The results are in the same order as nodeContexts.

        CrossValidationScore[] results = CrossValidation.kFold(searchOptions.getPartitionCount(), 1, new CrossValidationActions()
        {

            // learn
            
            @Override
            public CrossValidationNetwork learn(DataPartitioning trainingPartitioning)
            {
                // Trains a ParameterFitter for all contexts on this fold's training partition,
                // using the base network's variables. The partition count is also passed as the
                // maximum concurrency argument of createPartitioned.
                ParameterFitter fitter = ParameterFitter.create(baseNetwork, nodeContexts, evidenceFactory.createPartitioned(baseNetwork, trainingPartitioning, searchOptions.getPartitionCount()), searchOptions.getCancellation(), searchOptions.getFitOptions());
                
                return new LearnedFoldNetwork(baseNetwork, fitter);
            }

            // test
            
            @Override
            public CrossValidationTestResult[] test(DataPartitioning testPartitioning, CrossValidationNetwork crossValidationNetwork)
            {
                // Reuses the fitter trained for this fold in learn, which the cast recovers from
                // the LearnedFoldNetwork returned there.
                ParameterFitter fitter = ((LearnedFoldNetwork) crossValidationNetwork).getLearnedModel();

                EvidenceReaderCommand command = evidenceFactory.createPartitioned(crossValidationNetwork.getNetwork(), testPartitioning, searchOptions.getPartitionCount());

                searchOptions.getCancellation();

                // Gives one pair per context for the test partition. A single test result wraps
                // the whole array, so all contexts travel together through the combine step.
                DoublePair[] caseCounts = fitter.computeScores(command);

                return new CrossValidationTestResult[] {  new CaseCountTestResult(caseCounts) };
            }

            // combine

            @Override
            public CrossValidationScore combine(int index, CrossValidationTestResult[] testResults)
            {
                // Testing only 1 network.
                if (index != 0)
                {
                    throw new IllegalStateException();
                }
                // The test results are the per-fold results for network 0. Each one is cast back
                // to the type made in test so the aggregate can sum them.
                CaseCountTestResult[] ct = new CaseCountTestResult[testResults.length];
                for(int i=0;i<ct.length;i++)
                {
                    ct[i] = (CaseCountTestResult) testResults[i];
                }
                return new CaseCountScoreAggregate(ct);
            }
        });

        // We only create one model.
        if (results.length != 1)
        {
            throw new IllegalStateException();
        }
        
        // The aggregate's getScore is not used. The per-context sums come from getCaseCounts
        // instead.
        CaseCountScoreAggregate scoreAggregate = (CaseCountScoreAggregate) results[0];
        return scoreAggregate.getCaseCounts();
    }
    
    /**
     * Greedy hill climbing on the copy. First the required links are added and the forbidden pairs
     * recorded. Optionally, pairwise independence tests limit which additions are allowed, and an
     * imputation reader is set up when inference is needed. Every node is scored once. Each round
     * then builds all legal moves, scores only the families they touch, and applies the best
     * improving move, updating the cache and total score. The loop ends on no improvement, the
     * iteration cap, the stopping criterion, or cancellation, which throws.
     */
    private static void searchStructure(final Network copy, final List<Node> copyNodes, final EvidenceReaderCommandFactory commandFactory, final SearchStructuralLearningOptions options2)
    {
        /*
        
        Search algorithm:
        
        1) Score the initial model.
        2) Score every candidate link addition, removal and reversal.
        3) Apply the best move if it improves the score, and repeat.
        
        */

        List<Variable> copyVariables = new ArrayList<Variable>();
        // A flat list of every variable of the search nodes, used for the independence tests and
        // for the imputation reader.
        for(Node node: copyNodes)
        {
            for(Variable variable : node.getVariables())
            {
                copyVariables.add(variable);
            }
        }
        
        // apply starting links from link constraints

        if (copy.getLinks().size() != 0)
        {
            throw new IllegalStateException();
        }
        
        // Both matrices are sized by all nodes in the copy, not just the search nodes, since
        // constraints name nodes of the copy.
        final LinkConstraintMatrix requiredLinks = new LinkConstraintMatrix(copy.getNodes().size());
        final LinkConstraintMatrix forbiddenLinks = new LinkConstraintMatrix(copy.getNodes().size());
        
        for(LinkConstraint linkConstraint : options2.getLinkConstraints())
        {
            Node nodeA = copy.getNodes().get(linkConstraint.getA().getName(), true);
            Node nodeB = copy.getNodes().get(linkConstraint.getB().getName(), true);
            
            switch (linkConstraint.getMethod())
            {
            case A_TO_B:
                // A required A_TO_B link is added before any scoring, so it is part of the
                // starting structure. A null temporal order becomes 0. The matrix entry later
                // stops it being removed.
                copy.getLinks().add(new Link(nodeA, nodeB, linkConstraint.getTemporalOrder() == null ? 0 : linkConstraint.getTemporalOrder()));
                requiredLinks.add(linkConstraint);
                break;
            case A_TO_B_IF_EXISTS:
                // Only A_TO_B and NOT_A_TO_B_OR_B_TO_A are handled. The three conditional or
                // either-way methods throw, so a search never starts with such constraints.
                throw new UnsupportedOperationException("This algorithm does not support link constraint method [" + linkConstraint.getMethod() + "]");
            case A_TO_B_IF_CHOICE:
                throw new UnsupportedOperationException("This algorithm does not support link constraint method [" + linkConstraint.getMethod() + "]");
            case A_TO_B_OR_B_TO_A:
                throw new UnsupportedOperationException("This algorithm does not support link constraint method [" + linkConstraint.getMethod() + "]");
            case NOT_A_TO_B_OR_B_TO_A:
                // Forbidden pairs add no link. They are only consulted when additions are built.
                forbiddenLinks.add(linkConstraint);
                break;
            default:
                throw new UnsupportedOperationException();
            }
        }
        
        // A null registry means additions are not filtered by independence tests.
        FamilyRegistry familyRegistry = null;
        
        if (options2.getTestIndependence())
        {
            reportProgress(options2, "Running initial tests");
            
            IndependenceTester tester = new IndependenceTester(copy);

            // maximumConditional 0 limits the PC tests to pairs without conditioning sets. Only
            // cancellation is copied from the search options.
            final PCStructuralLearningOptions pcOptions = new PCStructuralLearningOptions();
            pcOptions.setCancellation(options2.getCancellation());
            pcOptions.setMaximumConditional(0);

            final FamilyRegistry testedFamilies = new FamilyRegistry(copy);
            familyRegistry = testedFamilies;

            // Runs the PC edge tests over the raw data, before any imputation wrapper exists, and
            // honours the link constraints. Each tested edge is passed to the callback.
            PcSearch.run(copy, commandFactory.create(copy), copyVariables, new Callback<BoundedEdgeCandidate>()
            {
				@Override
				public void accept(BoundedEdgeCandidate test)
				{
					// Only edges meeting the lower bound at the configured significance level are
					// registered. isAllowedAddition then permits an addition only if some variable
					// pair across its two nodes was registered.
					if (test.satisfiesLowerBound(pcOptions.getIndependence().getSignificanceLevel()))
					{
						testedFamilies.add(test.getEdge());
					}
				}
            }, tester, options2.getLinkConstraints(), pcOptions, null, 0, 0);
        }
        
        // Decides whether scoring must read through the imputation wrapper. If so, a cluster model
        // is trained once here and reused for every later pass over the data.
        final boolean requiresInference = IndependenceComputer.requiresInference(copy, copyVariables, commandFactory, true);
        
        EvidenceReaderCommandFactory commandFactory2;

        if (requiresInference)
        {
            reportProgress(options2, "Building inference model");
            // The cluster model is trained from the unwrapped factory, then wrapped around it so
            // every later reader fills missing values using that model.
            Network clusterNetwork = buildClusterNetwork(copy, copyNodes, commandFactory, options2);
            commandFactory2 = new InferenceEvidenceReaderCommandFactory(commandFactory, copyVariables.toArray(new Variable[copyVariables.size()]), clusterNetwork, options2.getInferenceFactory());
        }
        else
        {
            commandFactory2 = commandFactory;
        }

        reportProgress(options2, "Creating initial search/score cache");
        // The starting total score is the sum of each node's first value. Each node's second
        // value, the weighted case count, must agree within 0.0001 across all nodes, since scores
        // over different amounts of data cannot be added and compared.
        Map<Node, DoublePair> caches = createCaseCountCaches(copy, copyNodes, commandFactory2, options2);        
        Double weightedCaseCount = null;
        double totalScore = 0;
        for(Map.Entry<Node, DoublePair> cacheEntry: caches.entrySet())
        {
            DoublePair caseCount = cacheEntry.getValue();
            totalScore += caseCount.getFirst();
            if (weightedCaseCount == null)
            {
                weightedCaseCount = caseCount.getSecond();
            }
            else
            {
                if (Math.abs(weightedCaseCount - caseCount.getSecond()) > 0.0001)
                {
                    throw new IllegalStateException("Weighted case counts do not match");
                }
            }
        }

        int iter = 0;
        
        // A null maximum means no iteration cap. Each applied move counts as one iteration.
        while (options2.getMaximumIterations() == null || iter < options2.getMaximumIterations())
        {
            // Cancellation throws, so a cancelled search returns no links. The stopping criterion
            // below breaks out normally and keeps the links found so far.
            if (options2.getCancellation() != null && options2.getCancellation().getCancel())
            {
                throw new CancellationException();
            }
            if (options2.getStopping().getStop())
            {
                // stopping criteria was met
                break;
            }

            // Moves are rebuilt from scratch each round because the previous move changes which
            // removals, reversals and additions are legal.
            List<StructureChange> moves = buildCandidateMoves(copyNodes, familyRegistry, requiredLinks, forbiddenLinks);

            reportProgress(options2, String.format("Scoring %s moves.  Moves made %d.  Link count %s.", moves.size(), iter, copy.getLinks().size() ));
            
            // Returns null when no move beats the current total by more than the tolerance. It
            // scores only the contexts the moves affect and reuses the cached scores for all other
            // nodes.
            IndependenceComputer bestMove = findBestMove(copy, moves, commandFactory2, options2, caches, totalScore);
            
            // apply this permutation by adding, removing, etc the link
            if (bestMove == null)
            {
                // no change, we're done
                break;
            }
            
            // The chosen move's score is the new total: the old total with the touched nodes'
            // cached scores swapped for their new ones.
            totalScore = bestMove.getScore();
            
            // Only the nodes the move touches are updated: one node for ADD and REMOVE, two for
            // REVERSE. Every other cached score stays valid because its family did not change.
            for (int i = 0; i < bestMove.getContexts().size(); i++)
            {
                NodeContexts nodeValue = bestMove.getContexts().get(i);
                DoublePair weight = bestMove.getScores().get(i);
                caches.put(nodeValue.getNode(), weight);
            }
                        
            Link link = bestMove.getMove().getLink();

            StructureChangeType operation = bestMove.getMove().getOperation();

            // The network is changed after the cache update, so the next round builds moves from
            // the new structure.
            switch (operation)
            {
            case ADD:
                copy.getLinks().add(link);
                break;
            case REMOVE:
                copy.getLinks().remove(link);
                break;
            case REVERSE:
                copy.getLinks().remove(link);
                // The reversed link is a new Link built from two nodes only, so it does not carry
                // the removed link's temporal order or other settings.
                copy.getLinks().add(new Link(link.getTo(), link.getFrom()));
                break;
            default:
                throw new IllegalStateException();
            }

            iter += 1;
        }
    }

    /**
     * Progress reporting is optional. With no progress object set, messages are dropped.
     */
    private static void reportProgress(SearchStructuralLearningOptions options2, String message)
    {
        if (options2.getProgress() == null)
        {
            return;
        }
        options2.getProgress().update(new SearchStructuralLearningProgressInfo(message));
    }

    /**
     * For each move, builds the contexts whose scores it changes, kept both per move in itemGroups
     * and flattened in items. One cross-validation pass can then score every move, and the results
     * map back to their move.
     */
    private static VariableGrouping getScoringVariables(List<StructureChange> moves)
    {
        // collect the node contexts to score for each move, and all of them in a single list
        VariableGrouping variableGrouping = new VariableGrouping();
        variableGrouping.items = new ArrayList<NodeContexts>();
        List<List<NodeContexts>> itemGroups = new ArrayList<List<NodeContexts>>(moves.size());
        variableGrouping.itemGroups = itemGroups;

        for(int i = 0; i < moves.size(); i++)
        {
            StructureChange move = moves.get(i);
            List<NodeContexts> group = new ArrayList<NodeContexts>();
            itemGroups.add(group);

            switch (move.getOperation())
            {
            case ADD:
                // An ADD or REMOVE only changes the parent set of the link's child, so one context
                // is scored.
                group.add(buildSearchContext(move.getLink().getTo(), move));
                break;
            case REMOVE:
                group.add(buildSearchContext(move.getLink().getTo(), move));
                break;
            case REVERSE:
                // A reversal changes both endpoints' parent sets, so both are rescored. Index 0 is
                // the old parent and index 1 the old child.
                group.add(buildSearchContext(move.getLink().getFrom(), move));
                group.add(buildSearchContext(move.getLink().getTo(), move));
                break;
            default:
                throw new IllegalStateException();
            }

            // items holds the groups back to back, in move order. Its indices match the order of
            // the scores that scoreContexts returns.
            variableGrouping.items.addAll(group);
        }

        return variableGrouping;
    }

    /**
     * Scores all moves in one pass and picks the best improving one. For each move, newWeight is
     * the current total minus the cached scores of the touched nodes plus their new scores. For
     * example, with total −1000 and a node cached at −300 that would score −280, newWeight = −980.
     * A move is kept only if newWeight beats the total and the parameter difference between new
     * and old touched scores exceeds the tolerance. Among kept moves, the highest newWeight wins.
     * On a tie the earlier move in the list stays.
     */
    private static IndependenceComputer findBestMove(final Network copy, List<StructureChange> moves, EvidenceReaderCommandFactory commandFactory, SearchStructuralLearningOptions options2, Map<Node, DoublePair> caches, double score)
    {
        VariableGrouping variableGrouping = getScoringVariables(moves);
        
        DoublePair[] caseCounts = scoreContexts(copy, variableGrouping.items, commandFactory, options2);
                
        // Pairs each scored context with its result, so the per-move loop can look contexts up by
        // the same objects held in itemGroups.
        Map<NodeContexts, DoublePair> bulkResults = new HashMap<NodeContexts, DoublePair>();
        for(int i=0;i<variableGrouping.items.size();i++)
        {
            NodeContexts value = variableGrouping.items.get(i);
            DoublePair result = caseCounts[i];
            bulkResults.put(value, result);
        }
        
        // Track the maximum weight
        IndependenceComputer bestMove = null;
        
        for(int i = 0; i < moves.size(); i++)
        {
            StructureChange move = moves.get(i);
            
            List<NodeContexts> values = variableGrouping.itemGroups.get(i);

            // Each move starts from the current total and adjusts it only for its own touched
            // nodes. oldTestValue and newTestValue collect just those nodes' scores for the
            // tolerance test.
            double newWeight = score;
            double oldTestValue = 0;
            double newTestValue = 0;
            
            for(NodeContexts nodeValue : values)
            {
                DoublePair result = bulkResults.get(nodeValue);

                double oldScore = caches.get(nodeValue.getNode()).getFirst();
                newWeight = newWeight - oldScore;
                newWeight = newWeight + result.getFirst();
                oldTestValue = oldTestValue + oldScore;
                newTestValue = newTestValue + result.getFirst();
            }
            
            boolean takeChange = false;
            if (newWeight > score)
            {
                // The tolerance compares only the touched nodes' old and new scores, not the whole
                // network's total, so a small gain on a large network is judged against its own
                // families.
                double p = ParameterLearningUtils.parameterDifference(newTestValue, oldTestValue, false, true);
                if (p > options2.getToleranceOrDefault())
                {
                    // performs better than current best option                        
                    if (bestMove == null)
                    {
                        takeChange = true;
                    }
                    else
                    {
                        // The comparison is strict, so the first move reaching a given best score
                        // is the one returned.
                        if (newWeight > bestMove.getScore())
                        {
                            takeChange = true;
                        }
                    }
                }
            }
            
            if (takeChange)
            {
                List<DoublePair> scores = new ArrayList<DoublePair>();
                for(NodeContexts nodeValue : values)
                {
                    scores.add(bulkResults.get(nodeValue));
                }

                // Keeps the move with its new total, its contexts and their scores in the same
                // order. searchStructure reads them back by index to update the cache.
                bestMove = new IndependenceComputer(move, newWeight, values, scores);
            }
        }
        
        return bestMove;
    }
    
    /**
     * Builds and trains a separate model used only to impute missing values. It copies every
     * search node into a new network, adds one discrete root node with ten states as the parent of
     * every copy, and learns its parameters from the data. Evidence is mapped from the copy's
     * variables to the new network's variables by name.
     */
    private static Network buildClusterNetwork(Network copy, List<Node> copyNodes, EvidenceReaderCommandFactory commandFactory, SearchStructuralLearningOptions options2)
    {
        Network network2 = new Network();

        // clone the input nodes.
        Map<Variable, Variable> map = new HashMap<Variable, Variable>();
        for(Node node : copyNodes)
        {
            // Each copied node keeps its variables in the same order as the source, so the map
            // pairs them index by index.
            Node node2 = node.copy();
            network2.getNodes().add(node2);
            for (int i = 0; i < node.getVariables().size(); i++)
            {
                map.put(node.getVariables().get(i), node2.getVariables().get(i));
            }
        }
        
        // add a new cluster variable
        
        Variable clusterVariable = new Variable("ae4d1d3b-731c-4220-a258-c3473772c6b4", 10);
        // The root node has only the cluster variable and is the only parent in the new network.
        Node clusterNode = new Node(clusterVariable);
        
        network2.getNodes().add(clusterNode);
                        
        // connect root node to all observed nodes
        for (Node node: network2.getNodes())
        {
            if (node != clusterNode)
            {
                // Every copied node gets the root as its single parent. No links between copied
                // nodes are made, whatever links the copy has.
                Link link = new Link(clusterNode, node);
                network2.getLinks().add(link);
            }
        }
        
        // The cluster variable's states are replaced by ten named states, Cluster1 to Cluster10.
        clusterVariable.getStates().clear();
        for(int i=0;i<10;i++)
        {
            clusterVariable.getStates().add(new State("Cluster" + (i + 1)));
        }

        // build an evidence reader that maps the variables onto the new network
        
        EvidenceReaderCommand command = commandFactory.create(copy);
        // For each source variable, finds the variable of the same name in the new network. The
        // reader can then write each case's values onto the cluster model's variables.
        Map<Variable, Variable> variableMap2 = new HashMap<Variable, Variable>();
        List<Variable> keyVariables = new ArrayList<Variable>();

        for(Map.Entry<Variable, Variable> entry: map.entrySet())
        {
            Variable key = entry.getKey();
            keyVariables.add(key);
            variableMap2.put(key, network2.getVariables().get(key.getName(), true));
        }
        
        // Wraps the reader so each case read for the copy arrives as evidence on the new network's
        // variables.
        command = new RemappedEvidenceReaderCommand(command, copy, keyVariables, variableMap2, null);
        
        // train the new network

        ParameterLearning learn = new ParameterLearning(network2, options2.getInferenceFactory());

        // Training is fixed at seed 0, one thread, automatic initialization and at most ten
        // iterations.
        ParameterLearningOptions learningOptions = new ParameterLearningOptions();
        learningOptions.getInitialization().setMethod(InitializationMethod.AUTO);
        learningOptions.setSeed(0);
        learningOptions.setMaximumConcurrency(1);
        learningOptions.setMaximumIterations(10);
        
        // Parameters are learned in place, so the returned network carries the trained
        // distributions.
        learn.learn(command, learningOptions);
        
        return network2;
    }
    
    /**
     * Wraps another command so each reader it opens imputes missing values through the cluster
     * model. The same variables, network and inference factory are passed to every reader.
     */
    static final class InferenceEvidenceReaderCommand implements EvidenceReaderCommand
    {
        private EvidenceReaderCommand commandDelegate;
        private Variable[] evidenceVariables;
        private Network network;
        private InferenceFactory inferenceFactory;

        public InferenceEvidenceReaderCommand(EvidenceReaderCommand commandDelegate, Variable[] evidenceVariables, Network network, InferenceFactory inferenceFactory)
        {
            this.commandDelegate = commandDelegate;
            this.evidenceVariables = evidenceVariables;
            this.network = network;
            this.inferenceFactory = inferenceFactory;
        }

        @Override
        public EvidenceReader executeReader()
        {
            // Each call opens a new delegate reader and builds a new inference engine around it,
            // so readers share no query state.
            EvidenceReader reader = commandDelegate.executeReader();
            return new InferenceEvidenceReader(reader, evidenceVariables, network, inferenceFactory);
        }
    }
    
    /**
     * Reads cases from a delegate reader and fills in each case's missing values. A continuous
     * variable gets its posterior mean and a discrete one its most probable state, both from
     * inference on the cluster network. Cases with no missing values are passed through without a
     * query.
     */
    static final class InferenceEvidenceReader implements EvidenceReader
    {
        private EvidenceReader reader;
        private Variable[] evidenceVariables;
        private Variable[] networkVariables;
        private Inference inference;
        private QueryOptions queryOptions;
        private QueryOutput queryOutput;
        
        /**
         * Registers one query distribution per evidence variable, in the same order as
         * evidenceVariables. read relies on that order to match query distribution i with variable
         * i.
         */
        public InferenceEvidenceReader(EvidenceReader reader, Variable[] evidenceVariables, Network network, InferenceFactory inferenceFactory)
        {
            this.reader = reader;
            this.evidenceVariables = evidenceVariables;

            // populate the query distribution collection
            inference = inferenceFactory.createInferenceEngine(network);
            queryOptions = inferenceFactory.createQueryOptions();
            queryOutput = inferenceFactory.createQueryOutput();

            // networkVariables[i] is the cluster network's variable with the same name as
            // evidenceVariables[i]. The get call is given true for each lookup.
            networkVariables = new Variable[evidenceVariables.length];
            
            for(int i=0;i<evidenceVariables.length;i++)
            {
                Variable evidenceVariable = evidenceVariables[i];
                Variable networkVariable = network.getVariables().get(evidenceVariable.getName(), true);
                
                networkVariables[i] = networkVariable;
                Distribution distribution;

                // A CLGaussian query is used for continuous variables so a mean can be read, and a
                // Table for all others so the most probable state can be found.
                if (networkVariable.getValueType() == VariableValueType.CONTINUOUS)
                {
                    distribution = new CLGaussian(networkVariable);                    
                }
                else
                {
                    distribution = new Table(networkVariable);
                }
                
                inference.getQueryDistributions().add(distribution);
            }
        }

        @Override
        public void close()
        {
            reader.close();
        }

        @Override
        public boolean read(Evidence evidence, ReadOptions readOptions)
        {
            // When the delegate has no more cases, the method returns false without touching the
            // inference engine.
            boolean result = reader.read(evidence, readOptions);
            
            if (!result)
            {
                return false;
            }

            boolean queryNeeded = false;
            
            // apply any other sync'ed variables as evidence
            
            for(int i=0;i<evidenceVariables.length;i++)
            {
                // Copies every value, observed or missing, into the cluster model's evidence. This
                // replaces the previous case's values, including clearing any that are now
                // missing.
                Double value = evidence.get(evidenceVariables[i]);
                Variable nv = networkVariables[i];
                inference.getEvidence().set(nv, value);
                if (value == null)
                {
                    queryNeeded = true;
                    // Only missing variables have their query enabled, so the query computes
                    // posteriors just for values that need filling. Observed ones are skipped when
                    // results are copied back.
                    inference.getQueryDistributions().get(i).setIsEnabled(true);
                }
                else
                {
                    inference.getQueryDistributions().get(i).setIsEnabled(false);
                }
            }

            // A case with every value observed skips inference entirely.
            if (queryNeeded)
            {
                try
                {
                    inference.query(queryOptions, queryOutput);
                }
                catch(InconsistentEvidenceException ex)
                {
                    // Inconsistent evidence is rethrown unchecked, because EvidenceReader.read
                    // cannot throw the checked exception. That ends the scoring pass.
                    throw new RuntimeException(ex);
                }

                for(int i=0;i<networkVariables.length;i++)
                {
                    Variable nv = networkVariables[i];
                    Variable ev = evidenceVariables[i];
                    QueryDistribution queryDistribution = inference.getQueryDistributions().get(i);

                    // Observed variables already hold their real value, so only enabled queries
                    // are written back.
                    if (queryDistribution.getIsEnabled() == false)
                    {
                        continue;
                    }
                    Distribution distribution = queryDistribution.getDistribution();
                    if (nv.getValueType() == VariableValueType.CONTINUOUS)
                    {
                        CLGaussian clGaussian = (CLGaussian) distribution;
                        // A continuous variable is filled with the posterior mean of the matching
                        // cluster-network variable.
                        double mean = clGaussian.getMean(nv);
                        evidence.set(ev, mean);                        
                    }
                    else
                    {
                        // A discrete variable is filled with the index of the highest-probability
                        // state of the posterior table.
                        Table tempTable = distribution.getTable();

                        // WARNING: This only works if the inference state is identical to Evidence state!
                        evidence.setState(ev, tempTable.getMaxValue().getIndex());
                    }
                }
            }

            // Always true here, since the false case returned earlier.
            return result;
        }
    }

    /**
     * Wraps another factory so that commands from both create and createPartitioned impute missing
     * values. Cross-validation training and test folds therefore read the same filled-in data.
     */
    static final class InferenceEvidenceReaderCommandFactory implements EvidenceReaderCommandFactory
    {

        private EvidenceReaderCommandFactory factoryDelegate;
        private Variable[] evidenceVariables;
        private Network network;
        private InferenceFactory inferenceFactory;

        public InferenceEvidenceReaderCommandFactory(EvidenceReaderCommandFactory factoryDelegate, Variable[] evidenceVariables, Network network, InferenceFactory inferenceFactory)
        {
            this.factoryDelegate = factoryDelegate;
            this.evidenceVariables = evidenceVariables;
            this.network = network;
            this.inferenceFactory = inferenceFactory;
        }

        @Override
        public EvidenceReaderCommand create(Network networkWithVariables)
        {
            EvidenceReaderCommand command = factoryDelegate.create(networkWithVariables);
            return new InferenceEvidenceReaderCommand(command, evidenceVariables, network, inferenceFactory);
        }

        @Override
        public EvidenceReaderCommand createPartitioned(Network networkWithVariables, DataPartitioning partitioning, int maximumConcurrency)
        {
            // The partitioned reader is wrapped like the plain one, so each fold's cases are
            // imputed with the same cluster model.
            EvidenceReaderCommand command = factoryDelegate.createPartitioned(networkWithVariables, partitioning, maximumConcurrency);
            return new InferenceEvidenceReaderCommand(command, evidenceVariables, network, inferenceFactory);            
        }
    }

    /**
     * Allows a link when the parent has no continuous variables, or when every variable of the
     * child is continuous. For example, a parent with one continuous variable and a child with one
     * continuous and one discrete variable gives 1 < 2, so the link is rejected.
     */
    private static boolean isValidLinkCardinality(Link link)
    {
        int fromContinuous = countContinuousVariables(link.getFrom());
        
        if (fromContinuous == 0)
        {
            return true;
        }
    
        int toContinuous = countContinuousVariables(link.getTo());

        if (toContinuous < link.getTo().getVariables().size())
        {
            return false;
        }

        return true;
    }

    /**
     * Counts the continuous variables of a node. Zero means every variable is of another value
     * type.
     */
    private static int countContinuousVariables(Node node)
    {
        int continuous = 0;
        for(int i=0;i<node.getVariables().size();i++)
        {
            if (node.getVariables().get(i).getValueType() == VariableValueType.CONTINUOUS)
            {
                continuous++;
            }
        }
        return continuous;
    }

    /**
     * A link can be reversed only if the reversed link passes the same cardinality rule as a new
     * link, and the graph stays acyclic.
     */
    private static boolean canReverseLink(Link link)
    {
        Link reversed = new Link(link.getTo(), link.getFrom());
        
        if (!isValidLinkCardinality(reversed))
        {
            return false;
        }
    
        // Asks Dag.isDag about the link's network, with the existing link in the first list and
        // the reversed link in the second. Additions use the same call form with null for the
        // first list.
        return Dag.isDag(link.getNetwork(), Collections.singletonList(link), Collections.singletonList(reversed));
    }

    /**
     * Checks a candidate link in order: the independence registry (when present), forbidden
     * constraints, continuous cardinality, an existing link in either direction between the two
     * nodes, and finally that the network stays a DAG with the link added. The first failing check
     * rejects the candidate.
     */
    private static boolean isAllowedAddition(Network copy, Link newLink, FamilyRegistry families, LinkConstraintMatrix forbiddenLinks)
    {
        if (families != null)
        {
            boolean foundAddableLink = false;
            Node from = newLink.getFrom();
            Node to = newLink.getTo();

            for(Variable variableFrom : from.getVariables())
            {
                for(Variable variableTo : to.getVariables())
                {
                    // One addable variable pair across the two nodes is enough. Both loops stop at
                    // the first pair found.
                    if (families.isAddable(variableFrom, null, variableTo, null))
                    {
                        foundAddableLink = true;
                        break;
                    }
                }

                if (foundAddableLink)
                {
                    break;
                }
            }
            
            if (!foundAddableLink)
            {
                return false;
            }
        }
                    
        // check if a certain link is not allowed (as opposed to required)

        LinkConstraint constraint = forbiddenLinks.find(newLink.getFrom(), null, newLink.getTo(), null);

        // The forbidden matrix only ever holds NOT_A_TO_B_OR_B_TO_A constraints. Any other method
        // found here means the matrix was filled wrongly.
        if (constraint != null)
        {
            if (constraint.getMethod() != LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A)
            {
                throw new IllegalStateException();
            }
            return false;
        }
        
        // Test if link family cardinality is valid
        
        if (!isValidLinkCardinality(newLink))
        {
            return false;
        }
        
        // No existing link between node A and B currently exists                
                
        for (Link existingLink : newLink.getFrom().getLinks())
        {
            // A link in either direction between the two nodes blocks the addition, so an existing
            // link can only be turned around by a REVERSE move. After these checks, the DAG test
            // is run with the new link added.
            if (existingLink.getFrom() == newLink.getFrom() && existingLink.getTo() == newLink.getTo())
            {
                return false;
            }
            if (existingLink.getTo() == newLink.getFrom() && existingLink.getFrom() == newLink.getTo())
            {
                return false;
            }
        }

        // check that the graph will still be a DAG

        return Dag.isDag(copy, null, Collections.singletonList(newLink));
    }

    /**
     * Lists every legal move for the current structure. First come a removal and, where allowed, a
     * reversal for each link between search nodes that is not required. Then come additions for
     * every ordered pair of distinct search nodes that passes isAllowedAddition. With three nodes
     * and no links, at most six additions are listed.
     */
    private static List<StructureChange> buildCandidateMoves(List<Node> nodes, FamilyRegistry families, LinkConstraintMatrix requiredLinks, LinkConstraintMatrix forbiddenLinks)
    {
        
        // All nodes belong to one network, so the first node gives the network being searched.
        // learn has already checked that the list is not empty.
        Network copy = nodes.get(0).getNetwork();
                
        // get current moves
        
        Set<Node> allowedNodes = new HashSet<Node>(nodes);
        
        List<Link> candidateRemovals = new ArrayList<Link>();
        
        for(Link link : copy.getLinks())
        {
            // Links touching a node outside the search set are never removed or reversed.
            if (allowedNodes.contains(link.getFrom()) && allowedNodes.contains(link.getTo()))
            {
                candidateRemovals.add(link);
            }
        }
        
        List<StructureChange> candidateMoves = new ArrayList<StructureChange>();

        // remove links
        for(Link link : candidateRemovals)
        {
            // test that we're not breaking a required constraint
            LinkConstraint required = requiredLinks.find(link.getFrom(), null, link.getTo(), null);
            // A required link is neither removed nor offered for reversal, so constraints added at
            // the start keep their direction.
            if (required != null)
            {
                if (required.getMethod() != LinkConstraintMethod.A_TO_B)
                {
                    throw new IllegalStateException();
                }
                continue;
            }

            candidateMoves.add(new StructureChange(link, StructureChangeType.REMOVE));
            // A removal is always offered for an unrequired link, and a reversal only when
            // canReverseLink accepts it.
            if (canReverseLink(link))
            {
                candidateMoves.add(new StructureChange(link, StructureChangeType.REVERSE));
            }
        
        }
        
        for(int i=0;i<nodes.size();i++)
        {
            for(int j=0;j<nodes.size();j++)
            {
                if (i == j)
                {
                    // self link
                    continue;
                }
                Link newLink = new Link(nodes.get(i), nodes.get(j));
                // Both directions of each pair are tried as separate candidates.
                if (isAllowedAddition(copy, newLink, families, forbiddenLinks))
                {
                    candidateMoves.add(new StructureChange(newLink, StructureChangeType.ADD));
                }
            }
        }
        
        return candidateMoves;
    }

    /**
     * Carries one fold's trained ParameterFitter from the cross-validation learn step to its test
     * step, together with the network the data is read against.
     */
    static final class LearnedFoldNetwork implements CrossValidationNetwork
    {
        private Network network;
        @Override
        public Network getNetwork()
        {
            return network;
        }

        private ParameterFitter learnedModel;
        public ParameterFitter getLearnedModel()
        {
            return learnedModel;
        }
        public LearnedFoldNetwork(Network network, ParameterFitter learnedModel)
        {
            this.network = network;
            this.learnedModel = learnedModel;
        }
    }
    
    /**
     * One fold's per-context scores. numericValue gives the sum of the first values over all
     * contexts, and getWeightedCaseCount reads the second value of the first context. That reading
     * expects at least one context, with all contexts sharing the same second value.
     */
    static final class CaseCountTestResult implements CrossValidationTestResult
    {
        private DoublePair[] caseCounts;
        public DoublePair[] getCaseCounts()
        {
            return caseCounts;
        }
        private double totalWeight;
        
        public CaseCountTestResult(DoublePair[] caseCounts)
        {
            totalWeight = 0;
            this.caseCounts = caseCounts;
            // totalWeight is computed once here, so later changes to the array do not update
            // numericValue.
            for(DoublePair caseCount: caseCounts)
            {
                totalWeight += caseCount.getFirst();
            }
        }
        
        @Override
        public Object getValue()
        {
            return caseCounts;
        }

        @Override
        public double getWeightedCaseCount()
        {
            return caseCounts[0].getSecond();
        }

        @Override
        public Double numericValue()
        {
            return totalWeight;
        }
    }

    /**
     * Sums the folds' pairs element by element. For example, context 0 scoring (−10, 50) in one
     * fold and (−12, 50) in another becomes (−22, 100). All test results must have arrays of equal
     * length, taken from the first.
     */
    static final class CaseCountScoreAggregate implements CrossValidationScore
    {
        private DoublePair[] caseCounts;
        public DoublePair[] getCaseCounts()
        {
            return caseCounts;
        }

        public CaseCountScoreAggregate(CaseCountTestResult[] caseCountTestResults)
        {
            caseCounts = new DoublePair[caseCountTestResults[0].getCaseCounts().length];
            
            for(int i=0;i<caseCounts.length;i++)
            {
                double first = 0;
                double second = 0;
                for(int j=0;j<caseCountTestResults.length;j++)
                {
                    CaseCountTestResult x = caseCountTestResults[j];
                    first += x.getCaseCounts()[i].getFirst();
                    second += x.getCaseCounts()[i].getSecond();
                }
                caseCounts[i] = new DoublePair(first, second);
            }
        }

        @Override
        public double getScore()
        {
            // Always NaN. The search reads the per-context sums from getCaseCounts instead of a
            // single score.
            return Double.NaN;
        }
    }
}
