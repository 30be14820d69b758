/*
 * Builds a tree of latent variables above the supplied nodes, working one layer at a time and
 * changing the nodes' own network in place. The public learn method checks its inputs, runs
 * learnHierarchy, and then wraps the network's links as the result. On each level,
 * createLatentVariable adds a temporary parent over the current layer and picks its state count by
 * cross-validated cluster scoring. computeKLDivergences and groupByArgMax then split the children
 * by the state that most influences each one. absorbLatentNode removes that parent again by
 * marginalizing it out of the children. Each group with several members gets a nested latent
 * parent, and those parents form the next layer. Cancellation is checked between these stages.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeGroup;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.analysis.AutoInsight;
import com.selreto.analysis.AutoInsightOptions;
import com.selreto.analysis.AutoInsightOutput;
import com.selreto.analysis.ClusterCount;
import com.selreto.analysis.ClusterCountActions;
import com.selreto.analysis.ClusterCountOptions;
import com.selreto.analysis.ClusterCountOutput;
import com.selreto.analysis.ClusterScore;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.data.sampling.SamplingUtil;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.learning.parameters.DistributionMonitoring;
import com.selreto.learning.parameters.DistributionSpecification;
import com.selreto.learning.parameters.InitializationMethod;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;
import com.selreto.learning.parameters.ParameterLearningProgress;
import com.selreto.learning.parameters.ParameterLearningProgressInfo;
import com.selreto.learning.parameters.ParameterLearningUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * <para>
 * Learns the structure of a Bayesian network by discovering a hierarchical structure in data.
 * </para>
 * <para>
 * To use this algorithm, create an instance and call {@link HierarchicalStructuralLearning#learn(EvidenceReaderCommandFactory, List, StructuralLearningOptions)}.
 * </para>
 */
public final class HierarchicalStructuralLearning implements StructuralLearning {

    /**
     * Not supported by this algorithm. Use the overload taking an {@link EvidenceReaderCommandFactory} instead.
     * @param evidenceReaderCommand The data source
     * @param nodes A list of zero linked nodes
     * @param options The options to use.
     * @throws UnsupportedOperationException Always
     * @return Never returns
     */
    @Override
    public StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, StructuralLearningOptions options) {
        // This algorithm has to create readers repeatedly, including partitioned ones for
        // cross-validation, through an EvidenceReaderCommandFactory. This overload only receives a
        // single command, so it throws whenever it is called.
        throw new UnsupportedOperationException("Please use another overload of method Learn");
    }

    /**
     * Learn the structure of a Bayesian network. Discovers links and distributions for
     * the supplied nodes.
     * @param evidenceReaderCommandFactory The data source
     * @param nodes A list of zero linked nodes
     * @param options The options to use.
     * @throws UnsupportedOperationException This algorithm does not currently support link constraints
     * @return The output
     * @exception IllegalStateException All nodes must belong to a network
     */
    public StructuralLearningOutput learn(EvidenceReaderCommandFactory evidenceReaderCommandFactory, List<Node> nodes, StructuralLearningOptions options) {
        if (evidenceReaderCommandFactory == null) {
            throw new NullPointerException("evidenceReaderCommandFactory");
        }
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        // Only the hierarchical options subtype carries the level limit, the per-level limits and
        // the node-group flag that the algorithm reads, so any other options implementation is
        // rejected here.
        HierarchicalStructuralLearningOptions hierarchicalOptions = options instanceof HierarchicalStructuralLearningOptions ? (HierarchicalStructuralLearningOptions) options : null;
        if (hierarchicalOptions == null) {
            String message = String.format("options must be of type [%s].", HierarchicalStructuralLearningOptions.class.getName());
            throw new IllegalArgumentException("options: " + message);
        }

        // The per-node checks run before the empty-list check, so an empty list passes this loop
        // and then fails below with IllegalStateException.
        for (Node node : nodes) {
            if (node.getNetwork() == null) {
                throw new IllegalStateException("All nodes must belong to a network");
            }
            if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
            }
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes");
            }
        }

        if (nodes.size() == 0) {
            throw new IllegalStateException("Zero nodes detected");
        }

        if (hierarchicalOptions.getLinkConstraints().size() > 0) {
            throw new UnsupportedOperationException("This algorithm does not currently support link constraints");
        }

        // The first node's network is the one that gets changed. Every latent node, link, node
        // group and learned distribution is added to it.
        Network network = nodes.get(0).getNetwork();

        // learnHierarchy returns nothing. Its result is the set of links and distributions it
        // leaves in the network.
        learnHierarchy(network, nodes, evidenceReaderCommandFactory, hierarchicalOptions);

        // Cancellation is checked again after learning ends, so a cancel requested during the last
        // stage surfaces as CancellationException instead of a returned output.
        checkCancellation(options);

        // The output wraps every link now in the network, not only the links added by this call,
        // and keeps the network's link order.
        HierarchicalLinkOutput[] linkOutputs = new HierarchicalLinkOutput[network.getLinks().size()];
        for (int i=0; i<network.getLinks().size(); i++) {
            linkOutputs[i] = new HierarchicalLinkOutput(network.getLinks().get(i));
        }

        return new HierarchicalStructuralLearningOutput(Arrays.asList(linkOutputs));
    }


    /**
     * Runs the level loop. A distribution that was null on a node outside the supplied nodes is
     * filled in temporarily and set back to null when the method exits, whether it returns or
     * throws.
     */
    private static void learnHierarchy(Network network, List<Node> children, EvidenceReaderCommandFactory evidenceReaderCommandFactory, HierarchicalStructuralLearningOptions options) {
        List<Variable> childVariables = new ArrayList<>();
        for (Node node : children) {
            for (Variable variable : node.getVariables()) {
                childVariables.add(variable);
            }
        }
        IndependenceComputer.requiresInference(network, childVariables, evidenceReaderCommandFactory, true);

        List<Node> currentLayer = new ArrayList<>();

        // Any existing link on a supplied node aborts learning. Because learn already rejects link
        // constraints, every supplied node must start with no links.
        for (Node node : children) {
            if (node.getLinks().size() > 0) {
                throw new UnsupportedOperationException("Nodes passed to the learning algorithm must have zero links.  To enforce links, use link constraints.");
            }
            currentLayer.add(node);
        }

        int levelCount = 0;

        Set<Node> currentLayerSet = new HashSet<>(currentLayer);

        List<DistributionSpecification> nullDistributionSpecifications = new ArrayList<>();

        // Nodes outside the layer whose distributions are null are collected here. They are
        // learned once before the loop, so the rest of the network has distributions while
        // learning runs.
        for (Node node : network.getNodes()) {
            if (currentLayerSet.contains(node)) {
                continue;
            }

            for (Entry<NodeDistributionKey,Distribution> entry : node.getDistributions().entrySet()) {
                if (entry.getValue() == null) {
                    nullDistributionSpecifications.add(new DistributionSpecification(node, entry.getKey()));
                }
            }
        }

        // The finally block must run on every exit, including CancellationException, so the
        // temporary distributions never remain in the caller's network.
        try {
        if (nullDistributionSpecifications.size() > 0) {
            EvidenceReaderCommand nullDistributionsCommand = evidenceReaderCommandFactory.create(network);
            learnDistributions(network, nullDistributionSpecifications, nullDistributionsCommand, options, "Learning null distributions");
        }

        // The loop stops in four cases: the layer has one node or none, the level limit is passed,
        // the latent variable gets only one state, or every group holds a single child. For
        // example, with maximumLevels = 2, levelCount becomes 3 and the loop breaks before any
        // work on a third level.
        while (true) {
            if (currentLayer.size() <= 1) {
                break;
            }
            levelCount++;

            if (options.getMaximumLevels() != null && levelCount > options.getMaximumLevels()) {
                break;
            }

            checkCancellation(options);

            String message = "Learning level " + levelCount + ", " + currentLayer.size() + " children";


            reportProgress(options, message);

            // This GROUPS-level latent becomes a temporary parent of every node in the current
            // layer. It is used only to decide how the layer splits.
            Variable latentVariable = createLatentVariable(network, currentLayer, evidenceReaderCommandFactory, options, LevelKind.GROUPS, message);

            checkCancellation(options);

            // A single-state latent carries no information, so it is marginalized back out of the
            // children and learning ends with the layer as it stands.
            if (latentVariable.getStates().size() == 1) {
                // rejoin
                absorbLatentNode(network, currentLayer, latentVariable);
                break;
            }

            // measure divergence contribution for each child
            double[][] contributions = computeKLDivergences(currentLayer, latentVariable, options);

            // Each child goes to the latent state with the largest divergence. For example,
            // divergences of [0.1, 0.7, 0.3] place the child under state 1.
            Map<Integer,List<Node>> childrenByState = groupByArgMax(currentLayer, contributions);

            // if all groups are only single, stop and keep the latent variable
            boolean allSingle = true;

            for (Entry<Integer,List<Node>> stateEntry : childrenByState.entrySet()) {
                if (stateEntry.getValue().size() > 1) {
                    allSingle = false;
                }
            }

            // When this break happens, the GROUPS latent is not absorbed. It stays linked to the
            // whole current layer and becomes the top of the hierarchy.
            if (allSingle) {
                break;
            }

            // absorb latent variable into network
            absorbLatentNode(network, currentLayer, latentVariable);

            // next layer
            currentLayer.clear();

            int childGroupCount = 0;

            for (Entry<Integer,List<Node>> stateEntry : childrenByState.entrySet()) {
                childGroupCount++;

                List<Node> childGroup = stateEntry.getValue();

                message = "Level " + levelCount + ", processing sub-group " + childGroupCount + "/" + childrenByState.size();

                reportProgress(options, message);

                // Every list in childrenByState is created together with its first member, so
                // group sizes are at least one.
                if (childGroup.size() == 1) {
                    currentLayer.add(childGroup.get(0));
                } else if (childGroup.size() > 1) {

                    checkCancellation(options);

                    Variable nestedVariable = createLatentVariable(network, childGroup, evidenceReaderCommandFactory, options, LevelKind.CLUSTERS, message);

                    checkCancellation(options);

                    currentLayer.add(nestedVariable.getNode());

                    // The group name starts as "<latent name> children". If that name is taken, a
                    // counter from 2 is appended, giving for example "Latent3 children", then
                    // "Latent3 children2", then "Latent3 children3". Each member of the group gets
                    // the chosen name.
                    if (options.getAddNodeGroups()) {
                        String groupName = nestedVariable.getName() + " children";
                        String originalGroupName = groupName;
                        int nameCounter = 2;
                        while (true) {
                            NodeGroup nodeGroup = network.getNodeGroups().get(groupName);
                            if (nodeGroup == null) {
                                break;
                            }
                            groupName = originalGroupName + nameCounter;
                            nameCounter++;
                        }
                        NodeGroup nodeGroup = new NodeGroup(groupName);
                        network.getNodeGroups().add(nodeGroup);

                        for (Node node : childGroup) {
                            node.getGroups().add(nodeGroup.getName());
                        }
                    }
                } else {

                    throw new IllegalStateException();
                }
            }
        }

        } finally {
        // restore the distributions that were originally null

        for (DistributionSpecification specification : nullDistributionSpecifications) {
            // Only distributions that were null at the start are reset. Distributions learned for
            // the supplied nodes and for the new latent nodes stay in place.
            specification.getNode().getDistributions().set(specification.getKey(), null);
        }
        }

    }

    /**
     * The children's distributions are copied before the latent node is removed.
     * marginalizeDistributions requires each child's slot to be null after the removal, so these
     * copies are the only source of the old parameters.
     */
    private static void absorbLatentNode(Network network, List<Node> currentChildren, Variable latentVariable) {
        // for each child, marginalize out the hidden variable and replace any root distributions

        // save distributions
        List<Map<NodeDistributionKey,Distribution>> tables = new ArrayList<>(currentChildren.size());

        for (int i=0; i<currentChildren.size(); i++) {
            Node child = currentChildren.get(i);

            Map<NodeDistributionKey,Distribution> childTable = new HashMap<>();

            tables.add(childTable);

            for (Entry<NodeDistributionKey,Distribution> entry : child.getDistributions().entrySet()) {
                childTable.put(entry.getKey(), entry.getValue());
            }
        }

        network.getNodes().remove(latentVariable.getNode());

        for (int i=0; i<currentChildren.size(); i++) {
            Node child = currentChildren.get(i);

            marginalizeDistributions(latentVariable, child, tables.get(i));
        }

    }

    /**
     * For each saved distribution, a new one is built over the same variables without the latent
     * variable. It is a CLGaussian if any remaining variable is continuous and a Table otherwise.
     * The new distribution is filled by marginalizing the old one, normalized, and stored under
     * the same key.
     */
    private static void marginalizeDistributions(Variable latentVariable, Node child, Map<NodeDistributionKey,Distribution> distributions) {
        for (Entry<NodeDistributionKey,Distribution> entry : distributions.entrySet()) {

            if (child.getDistributions().get(entry.getKey()) != null) {
                throw new IllegalStateException();
            }

            Distribution currentDistribution = entry.getValue();

            List<VariableContext> variableContexts = new ArrayList<>();

            boolean hasContinuous = false;
            for (VariableContext variableContext : currentDistribution.getSortedVariables()) {
                if (variableContext.getVariable() == latentVariable) {
                    continue;
                }
                variableContexts.add(variableContext);
                if (variableContext.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                    hasContinuous = true;
                }
            }

            Distribution newDistribution;

            if (hasContinuous) {
                newDistribution = new CLGaussian(variableContexts);
            } else {
                newDistribution = new Table(variableContexts);
            }

            newDistribution.marginalize(currentDistribution);
            newDistribution.getTable().normalize(true);

            child.getDistributions().set(entry.getKey(), newDistribution);
        }
    }

    /**
     * The loop uses a strict greater-than, so ties go to the lowest state index. For example, a
     * row of [0.4, 0.4, 0.2] picks state 0. Map keys are state indices, and a state that wins no
     * child has no entry in the map.
     */
    private static Map<Integer,List<Node>> groupByArgMax(List<Node> children, double[][] divergences) {

        int[] argMaxes = new int[children.size()];

        for (int i=0; i<children.size(); i++) {
            double[] childValues = divergences[i];
            double max = childValues[0];
            int argMax = 0;
            for (int j=1; j<childValues.length; j++) {
                if (childValues[j] > max) {
                    max = childValues[j];
                    argMax = j;
                }
            }
            argMaxes[i] = argMax;
        }

        Map<Integer,List<Node>> childrenByState = new HashMap<>();

        for (int i=0; i<children.size(); i++) {
            Node child = children.get(i);

            int stateID = argMaxes[i];

            List<Node> currentList = childrenByState.get(stateID);
            if (currentList == null) {
                currentList = new ArrayList<>();
                childrenByState.put(stateID, currentList);
            }

            currentList.add(child);
        }

        return childrenByState;
    }

    /**
     * Returns one row per child and one column per latent state. Each cell is the KL divergence of
     * that child's variable when AutoInsight is computed for that state.
     */
    private static double[][] computeKLDivergences(List<Node> children, Variable latentVariable, HierarchicalStructuralLearningOptions options) {
        double[][] divergences = new double[children.size()][];

        AutoInsightOptions autoInsightOptions = new AutoInsightOptions();
        autoInsightOptions.setInferenceFactory(options.getInferenceFactory());
        autoInsightOptions.setKLDivergence(true);

        List<Variable> childVariables = new ArrayList<>();

        for (Node child : children) {
            // A child must have exactly one variable. Any other count, including more than one,
            // throws at this first check.
            if (child.getVariables().size() != 1) {
                throw new IllegalStateException("Node has zero variables");
            }
            if (child.getVariables().size() > 1) {
                throw new UnsupportedOperationException("Multi-variables not yet supported");
            }
            Variable childVariable = child.getVariables().get(0);
            childVariables.add(childVariable);
        }

        for (int stateIndex = 0; stateIndex < latentVariable.getStates().size(); stateIndex++) {
            State state = latentVariable.getStates().get(stateIndex);
            AutoInsightOutput autoInsightOutput;
            try {
                autoInsightOutput = AutoInsight.calculate(state, childVariables, null, autoInsightOptions);
            } catch (InconsistentEvidenceException ex) {
                // InconsistentEvidenceException is checked, so it is wrapped unchecked to pass
                // through the level loop unchanged.
                throw new RuntimeException(ex);
            }

            for (int i=0; i<childVariables.size(); i++) {
                if (divergences[i] == null) {
                    divergences[i] = new double[latentVariable.getStates().size()];
                }

                // Outputs are read by position, so output i is paired with childVariables[i], in
                // the order that list was built above.
                double kl = autoInsightOutput.getVariableOutputs().get(i).getKLDivergence();

                divergences[i][stateIndex] = kl;
            }
        }

        return divergences;
    }

    /**
     * Returns the first "LatentN", counting N up from 1, that is free as both a node name and a
     * variable name. For example, if Latent1 and Latent2 exist, the result is Latent3.
     */
    private static String nextLatentName(Network network) {
        for (int i=1; i<Integer.MAX_VALUE; i++) {
            String name = "Latent" + i;
            if (network.getNodes().get(name, false) == null && network.getVariables().get(name, false) == null) {
                return name;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Adds a latent parent over the children and builds a ladder of candidate state counts. Each
     * count is scored by cross-validation, climbing while scores improve. For CLUSTERS the choice
     * is then refined by bisection. Finally the chosen number of states is set and the
     * distributions of the children and the latent are learned on the full data.
     */
    private static Variable createLatentVariable(Network network, List<Node> children, EvidenceReaderCommandFactory evidenceReaderCommandFactory, HierarchicalStructuralLearningOptions options, int levelKind, String message) {

        // The initial count of 5 states is replaced by the chosen count before the final
        // distributions are learned.
        Variable variable = new Variable(nextLatentName(network), 5);
        network.getNodes().add(new Node(variable));

        for (Node child : children) {
            network.getLinks().add(new Link(variable.getNode(), child));
        }

        int maximumChildren = 0;

        int[] tabooChildren;

        {
            // Candidates are trimmed to the limit, and 1 is dropped for CLUSTERS. Above the last
            // kept value, steps of 50, 100, 200 and so on are added, and the limit itself is
            // appended. For example, with a limit of 300 the ladder ends 100, 150, 250, 300. For
            // CLUSTERS with a limit of 4 the ladder is 2, 3, 4. The list is never empty, because 1
            // is kept for GROUPS and 2 for CLUSTERS, and the setters reject limits below 2.
            int[] minimumTabooChildren =  { 1, 2, 3, 5, 10, 20, 30, 40, 50, 75, 100 };

            switch (levelKind) {
                case LevelKind.GROUPS: {
                    // group levels
                    tabooChildren = minimumTabooChildren;
                    maximumChildren = minimumTabooChildren[minimumTabooChildren.length - 1];
                    if (options.getMaximumGroupsPerLevel() != null) {
                        maximumChildren = options.getMaximumGroupsPerLevel();
                    }
                    break;
                }
                case LevelKind.CLUSTERS: {
                    // nested levels
                    tabooChildren = minimumTabooChildren;
                    maximumChildren = minimumTabooChildren[minimumTabooChildren.length - 1];
                    if (options.getMaximumClustersPerGroup() != null) {
                        maximumChildren = options.getMaximumClustersPerGroup();
                    }
                    break;
                }
                default:
                    throw new IllegalStateException();
            }

            List<Integer> filteredTabooChildren = new ArrayList<>();

            for (int taboo : tabooChildren) {
                if (taboo == 1 && levelKind == LevelKind.CLUSTERS) {
                    continue;
                }
                if (taboo <= maximumChildren) {
                    filteredTabooChildren.add(taboo);
                }
            }

            int lastOriginal = filteredTabooChildren.get(filteredTabooChildren.size() - 1);
            int step = 50;

            while (lastOriginal < maximumChildren) {
                lastOriginal += step;
                if (lastOriginal > maximumChildren) {
                    break;
                }
                filteredTabooChildren.add(lastOriginal);
                step <<= 1;
            }

            if (filteredTabooChildren.get(filteredTabooChildren.size() - 1) != maximumChildren) {
                filteredTabooChildren.add(maximumChildren);
            }

            tabooChildren = new int[filteredTabooChildren.size()];

            for (int i=0; i<tabooChildren.length; i++) {
                tabooChildren[i] = filteredTabooChildren.get(i);
            }
        }

        List<ClusterScore> scores = new ArrayList<>();

        ClusterScore bestScore = null;

        // Counts are tried in ascending order. The search stops when a score drops, or when
        // parameterDifference between two consecutive scores is below 0.01. bestScore is the last
        // candidate that passed both tests, or the first candidate if none did. For example,
        // scores of -1000, -900 and -899 can end with -900 as the best.
        for (int tabooCount : tabooChildren) {
            ClusterCountOutput clusterCountOutput = detectClusterCount(network, children, evidenceReaderCommandFactory, options, message, variable, tabooCount);

            if (clusterCountOutput.getScores().size() != 1) {
                throw new IllegalStateException();
            }

            ClusterScore score = clusterCountOutput.getScores().get(0);

            validateScore(score);

            ClusterScore previousScore = scores.size() > 0 ? scores.get(scores.size() - 1) : null;

            scores.add(score);

            if (bestScore == null) {
                bestScore = score;
            }

            if (previousScore == null) {
                continue;
            }

            if (score.getScore() < previousScore.getScore()) {
                break;
            }

            double p = ParameterLearningUtils.parameterDifference(previousScore.getScore(), score.getScore(), false, false);
            if (p < 0.01) {
                break;
            }

            bestScore = score;
        }

        // For CLUSTERS, the last two scored counts form a bracket. The midpoint is tried up to
        // three times, for example a count of 15 between 10 and 20.
        if (levelKind == LevelKind.CLUSTERS && scores.size() >= 2) {
            ClusterScore lower = scores.get(scores.size() - 2);
            ClusterScore upper = scores.get(scores.size() - 1);

            // refine

            int iterationCount = 3;

            for (int iteration = 0; iteration < iterationCount; iteration++) {
                // Adjacent counts have no integer between them, so refinement ends.
                if (upper.getClusterCount() - lower.getClusterCount() < 2) {
                    break;
                }

                int midCount = (lower.getClusterCount() + upper.getClusterCount()) / 2;

                ClusterCountOutput clusterCountOutput = detectClusterCount(network, children, evidenceReaderCommandFactory, options, message, variable, midCount);

                if (clusterCountOutput.getScores().size() != 1) {
                    throw new IllegalStateException();
                }

                ClusterScore score = clusterCountOutput.getScores().get(0);

                validateScore(score);

                // The midpoint replaces the ladder's choice only if it beats both bounds.
                // Otherwise bestScore keeps the count found above.
                if (score.getScore() > lower.getScore() && score.getScore() > upper.getScore()) {
                    bestScore = score;
                }

                // A midpoint that beats upper becomes the new upper, and one that beats only lower
                // becomes the new lower. A midpoint worse than both ends refinement.
                if (score.getScore() > upper.getScore()) {
                    upper = score;
                } else if (score.getScore() > lower.getScore()) {
                    lower = score;
                } else {
                    break;
                }
            }

        }

        // set states
        int clusterCount = bestScore.getClusterCount();

        // The states are rebuilt and named State1 to StateN for the chosen count N.
        variable.getStates().clear();

        for (int i=0; i<clusterCount; i++) {
            String stateName = "State" + (i + 1);
            variable.getStates().add(new State(stateName));
        }

        // The final learning covers the children and the latent together, using an unpartitioned
        // reader over the whole network.
        List<Node> parentNodes = new ArrayList<>(children);
        parentNodes.add(variable.getNode());

        EvidenceReaderCommand nodeDistributionsCommand = evidenceReaderCommandFactory.create(network);

        learnAllDistributions(network, parentNodes, nodeDistributionsCommand, options, message);

        return variable;
    }

    /**
     * Infinite and NaN scores are rejected, because the comparisons in the count search would give
     * meaningless results with them.
     */
    private static void validateScore(ClusterScore score) {
        if (SamplingUtil.isNegativeInfinity(score.getScore())) {
             throw new IllegalStateException("Error.  Cross validation score = -Infinity.  This can occur when there is anomalous data in a test partition.");
        } else if (SamplingUtil.isPositiveInfinity(score.getScore())) {
            throw new IllegalStateException("Error.  Cross validation score = +Infinity.");
        } else
        if (Double.isNaN(score.getScore())) {
            throw new IllegalStateException("Error.  Cross validation score = NaN.");
        }
    }

    /**
     * Asks ClusterCount to score one candidate count. The callbacks create a partitioned reader
     * per fold. They also look up the children and the latent by name in the network passed to
     * them, since that network is a parameter and need not be the object held here.
     */
    private static ClusterCountOutput detectClusterCount(Network network, List<Node> children, EvidenceReaderCommandFactory evidenceReaderCommandFactory, HierarchicalStructuralLearningOptions options, String message, Variable latentVariable, int testClusterCount) {

        final String testMessage = message + ", test count = " + testClusterCount;

        final ClusterCountOptions clusterCountOptions = new ClusterCountOptions();
        clusterCountOptions.setInferenceFactory(options.getInferenceFactory());
        clusterCountOptions.setEnsureTestWithoutCluster(false);

        ArrayList<Integer> list = new ArrayList<>();

        // A single-element list is passed, so each caller expects exactly one score back and
        // throws otherwise.
        list.add(testClusterCount);

        ClusterCountActions actions = new ClusterCountActions() {

            @Override
            public EvidenceReaderCommand createEvidenceReaderCommand(Network network, DataPartitioning dataPartitioning) {
                return evidenceReaderCommandFactory.createPartitioned(network, dataPartitioning, clusterCountOptions.getPartitions());
            }

            @Override
            public void learn(Network network, EvidenceReaderCommand evidenceReaderCommand) {

                List<Node> currentNodes = new ArrayList<>();

                for (Node child : children) {
                    currentNodes.add(network.getNodes().get(child.getName(), true));
                }

                currentNodes.add(network.getNodes().get(latentVariable.getNode().getName(), true));

                HierarchicalStructuralLearning.learnAllDistributions(network, currentNodes, evidenceReaderCommand, options, testMessage);
            }

        };

        ClusterCountOutput clusterCountOutput = ClusterCount.detect(network, latentVariable, list, actions, clusterCountOptions);

        return clusterCountOutput;
    }

    /**
     * Does nothing when no progress reporter is set, so every call site can report without
     * checking first.
     */
    private static void reportProgress(HierarchicalStructuralLearningOptions options, String message) {
        if (options.getProgress() == null) {
            return;
        }
        HierarchicalStructuralLearningProgressInfo info = new HierarchicalStructuralLearningProgressInfo(message);

        options.getProgress().update(info);
    }

    /**
     * A cancelled request is turned into CancellationException. learnHierarchy's finally block
     * still restores the temporary distributions.
     */
    private static void checkCancellation(StructuralLearningOptions options) {
        if (options.getCancellation() != null) {
            if (options.getCancellation().getCancel()) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Every distribution key of every given node is relearned, including keys that already hold a
     * distribution.
     */
    private static void learnAllDistributions(Network network, List<Node> specificNodes, EvidenceReaderCommand evidenceReaderCommand, HierarchicalStructuralLearningOptions options, String message) {
        List<DistributionSpecification> specifications = new ArrayList<>();

        for (Node node : specificNodes) {
            for (Entry<NodeDistributionKey,Distribution> entry : node.getDistributions().entrySet()) {
                specifications.add(new DistributionSpecification( node, entry.getKey()));
            }
        }

        learnDistributions(network, specifications, evidenceReaderCommand, options, message);
    }

    /**
     * Seed 0 makes runs repeatable. Learning starts from a clustering initialization, stops after
     * at most 5 iterations, and shares the structural cancellation object, so a cancel also stops
     * parameter learning.
     */
    private static void learnDistributions(Network network, List<DistributionSpecification> distributionSpecifications, EvidenceReaderCommand evidenceReaderCommand, HierarchicalStructuralLearningOptions options,  String message) {
        ParameterLearning parameterLearning = new ParameterLearning(network, options.getInferenceFactory());

        ParameterLearningOptions parameterLearningOptions = new ParameterLearningOptions();
        parameterLearningOptions.setSeed(0);
        parameterLearningOptions.getInitialization().setMethod(InitializationMethod.CLUSTERING);
        parameterLearningOptions.setMaximumIterations(5);
        parameterLearningOptions.setCancellation(options.getCancellation());
        parameterLearningOptions.setProgress(new ProgressReporter(options, message));

        parameterLearning.learn(evidenceReaderCommand, distributionSpecifications, parameterLearningOptions);
    }

    /**
     * Turns parameter-learning progress into structural progress messages, for example "Learning
     * level 1, 6 children (Iteration 3)". DistributionMonitoring.NONE is returned for monitoring.
     */
    static final class ProgressReporter implements ParameterLearningProgress {
        private HierarchicalStructuralLearningOptions options;
        private String message;

        public ProgressReporter(HierarchicalStructuralLearningOptions options, String message) {
            this.options = options;
            this.message = message;
        }

        @Override
        public DistributionMonitoring getDistributionMonitoring() {
            return DistributionMonitoring.NONE;
        }

        @Override
        public void update(ParameterLearningProgressInfo info) {
            HierarchicalStructuralLearning.reportProgress(options, message + " (Iteration " + info.getIterationCount() + ")");
        }
    }

    /**
     * GROUPS marks the split of a whole layer, and CLUSTERS marks a nested latent over one group.
     * CLUSTERS also drops the one-state candidate and turns on bisection refinement.
     * createLatentVariable rejects any other value.
     */
    static final class LevelKind {
        public static final int GROUPS = 1;
        public static final int CLUSTERS = 2;

        private LevelKind() {
        }
    }

}
