/*
 * Ranks candidate cluster counts for a discrete cluster variable by cross-validated log
 * likelihood. For each count, a copy of the network gets its cluster states replaced, and k-fold
 * cross validation is run. In each fold, the caller's actions read the fold's data and learn
 * parameters, and held-out rows are scored by summing their query log likelihoods. Scores are
 * returned both in input order and sorted highest first.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.State;
import com.selreto.StateValueType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Provides automatic detection / measurement of the number of clusters in a latent class model.
 *
 * This calculation uses k-fold cross validation for each cluster count.
 *
 */
public final class ClusterCount {

    private ClusterCount() {
    }

    /**
     * Measures / detects the most suitable cluster count from a selection.
     *
     * @param clusterCounts A list of cluster counts to be tested.
     * @param actions Specifies various custom operations for this process.
     * @param options Configuration options.
     */
    public static ClusterCountOutput detect(final Network network, Variable cluster, List<Integer> clusterCounts, final ClusterCountActions actions, final ClusterCountOptions options) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        if (cluster == null) {
            throw new NullPointerException("cluster");
        }
        if (clusterCounts == null) {
            throw new NullPointerException("clusterCounts");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        // The cluster must be the network's own variable, because it is looked up by name in each
        // network copy.
        if (!network.getVariables().contains(cluster)) {
            throw new IllegalArgumentException("Cluster does not belong to network");
        }

        if (cluster.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("Cluster must be a discrete variable");
        }

        if (cluster.getStateValueType() != StateValueType.NONE) {
            throw new IllegalArgumentException("Only supported for variables with StateValueType = None");
        }

        // This check runs before the empty-list check, so an empty list with the option on fails
        // with this message.
        if (options.getEnsureTestWithoutCluster() && !clusterCounts.contains(1)) {
            throw new IllegalArgumentException("Cluster counts must include a value of 1, when options.EnsureTestWithoutCluster is true (recommended)");
        }

        if (clusterCounts.size() <= 0) {
            throw new IllegalArgumentException("At least 1 cluster counts must be specified.");
        }

        ClusterScore[] scores = new ClusterScore[clusterCounts.size()];
        for (int i = 0; i < scores.length; i++) {

            int clusterCount = clusterCounts.get(i);

            // A bad count is detected only when its turn comes, after earlier counts have already
            // been cross-validated.
            if (clusterCount <= 0) {
                throw new IllegalArgumentException("Each cluster count must be >= 1");
            }

            // Each count works on its own copy, so the caller's network keeps its original cluster
            // states.
            Network networkCopy = network.copy();
            Variable clusterCopy = networkCopy.getVariables().get(cluster.getName(), true);

            // The states are rebuilt as Cluster1..ClusterN; e.g. a count of 3 gives Cluster1,
            // Cluster2 and Cluster3.
            clusterCopy.getStates().clear();

            for (int j = 0; j < clusterCount; j++) {
                clusterCopy.getStates().add(new State("Cluster" + (j + 1)));
            }

            // The callbacks below supply learning, testing and combining; exactly one score is
            // expected back, and the length check after the call enforces this.
            CrossValidationScore[] foldScores = CrossValidation.kFold(options.getPartitions(), 1, new CrossValidationActions() {

                @Override
                public CrossValidationNetwork learn(DataPartitioning trainingPartitioning) {
                    // Each fold copies the unlearned network again, so no fold starts from another
                    // fold's learned parameters.
                    Network learnNetwork = networkCopy.copy();
                    EvidenceReaderCommand command = actions.createEvidenceReaderCommand(learnNetwork, trainingPartitioning);
                    actions.learn(learnNetwork, command);
                    return new DefaultCrossValidationNetwork(learnNetwork);
                }

                @Override
                public CrossValidationTestResult[] test(DataPartitioning testPartitioning, CrossValidationNetwork crossValidationNetwork) {
                    Inference inference = options.getInferenceFactory().createInferenceEngine(crossValidationNetwork.getNetwork());

                    QueryOptions queryOptions = options.getInferenceFactory().createQueryOptions();
                    // Log likelihood must be requested, or the query output would not report it
                    // per row.
                    queryOptions.setLogLikelihood(true);

                    QueryOutput queryOutput = options.getInferenceFactory().createQueryOutput();
                    double totalLL = 0d;
                    double totalWeight = 0d;

                    EvidenceReaderCommand command = actions.createEvidenceReaderCommand(crossValidationNetwork.getNetwork(), testPartitioning);
                    EvidenceReader reader = command.executeReader();
                    try {
                        DefaultReadOptions readOptions = new DefaultReadOptions();

                        // The reader overwrites the engine's evidence with each held-out row, and
                        // each row is queried before the next is read.
                        while (reader.read(inference.getEvidence(), readOptions)) {
                            try {
                                inference.query(queryOptions, queryOutput);
                            } catch (InconsistentEvidenceException e) {
                                // The test callback declares no checked exceptions, so
                                // inconsistent evidence in a row aborts the run as an unchecked
                                // exception.
                                throw new RuntimeException(e);
                            }
                            // Weight is summed alongside log likelihood, but the score built below
                            // comes from the log likelihood totals.
                            totalWeight += inference.getEvidence().getWeight();
                            totalLL += queryOutput.getLogLikelihood();
                        }
                    } finally {
                        // Closing in finally releases the reader even when a query fails.
                        reader.close();
                    }
                    CrossValidationTestResult[] result = new CrossValidationTestResult[1];
                    // A single result per fold, with totalLL passed in both value positions.
                    result[0] = new DefaultCrossValidationTestResult(totalWeight, totalLL, totalLL);
                    return result;
                }

                @Override
                public CrossValidationScore combine(int metric, CrossValidationTestResult[] testResults) {
                    // Fold results are added without weighting, so the score is the total held-out
                    // log likelihood.
                    double score = CrossValidation.combine(Arrays.asList(testResults), CrossValidationCombineMethod.UNWEIGHTED_SUM);
                    return new DefaultCrossValidationScore(score);
                }
            });

            if (foldScores.length != 1) {
                throw new IllegalStateException();
            }
            CrossValidationScore score = foldScores[0];

            scores[i] = new ClusterScore(clusterCount, score.getScore());
        }

        // A separate array is sorted so that scores keeps the caller's order.
        ClusterScore[] bestToWorst = new ClusterScore[clusterCounts.size()];
        System.arraycopy(scores, 0, bestToWorst, 0, scores.length);

        // Negating the comparison sorts in descending order, e.g. −1200 before −1350, since higher
        // log likelihood is better.
        Arrays.sort(bestToWorst, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ClusterScore x = (ClusterScore) o1;
                ClusterScore y = (ClusterScore) o2;

                // higher score is better
                return -Double.valueOf(x.getScore()).compareTo(Double.valueOf(y.getScore()));
            }
        });

        ClusterCountOutput output = new ClusterCountOutput(Arrays.asList(scores), Arrays.asList(bestToWorst));

        return output;
    }
}
