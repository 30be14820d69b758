/*
 * Measures how each test variable relates to one chosen state of a discrete target variable, using
 * two query passes on one inference engine. The first pass uses only the caller's evidence and
 * records the target's marginal and each test variable's baseline distribution. The second pass
 * fixes the target state in the current evidence and weights the base evidence toward the other
 * target states. It then queries each test variable three times: conditional, difference and lift.
 * The per-state numbers are combined, with Bayes' rule for P(target | state), into an output tree
 * whose collections link back to their parents.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryComparison;
import com.selreto.inference.QueryDistance;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Arrays;
import java.util.List;

/**
 * Provides Auto Insight functionality.
 *
 */
public final class AutoInsight {

    private AutoInsight() {
    }

    /**
     * Runs with no evidence beyond what the network itself defines.
     */
    public static AutoInsightOutput calculate(State target, List<Variable> testVariables, InferenceFactory factory) throws InconsistentEvidenceException {
        return calculate(target, testVariables, factory, null);
    }

    /**
     * Wraps the factory in otherwise default options, so the KL divergence distance stays off; a
     * null factory is rejected here before the options setter sees it.
     */
    public static AutoInsightOutput calculate(State target, List<Variable> testVariables, InferenceFactory factory, Evidence evidence) throws InconsistentEvidenceException {
        if (factory == null) {
            throw new NullPointerException("factory");
        }
        AutoInsightOptions options = new AutoInsightOptions();
        options.setInferenceFactory(factory);

        return calculate(target, testVariables, evidence, options);
    }

    /**
     * Each target check must pass before any inference work starts: the state needs a variable,
     * node and network, and must be discrete and non-temporal. The test list must be non-empty,
     * and each test variable is checked inside the first query loop.
     */
    public static AutoInsightOutput calculate(State target, List<Variable> testVariables, Evidence evidence, AutoInsightOptions options) throws InconsistentEvidenceException {

        if (target == null) {
            throw new NullPointerException("target");
        }
        if (target.getVariable() == null) {
            throw new IllegalArgumentException("target does not belong to a variable");
        }
        if (target.getVariable().getNode() == null) {
            throw new IllegalArgumentException("target does not belong to a node");
        }
        Network network = target.getVariable().getNode().getNetwork();
        if (network == null) {
            throw new NullPointerException("target does not belong to a network");
        }
        if (target.getVariable().getValueType() != VariableValueType.DISCRETE) {
            throw new UnsupportedOperationException("Only supported for discrete target variables.");
        }
        if (target.getVariable().getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
            throw new UnsupportedOperationException("Only supported for non temporal target variables.");
        }
        if (testVariables == null) {
            throw new NullPointerException("testVariables");
        }
        if (testVariables.size() == 0) {
            throw new IllegalArgumentException("No test variables were found.");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        // The target is given evidence later in this method, so caller evidence on it would
        // conflict.
        if (evidence != null && evidence.getEvidenceType(target.getVariable(), null) != EvidenceType.NONE) {
            throw new IllegalStateException("Evidence cannot be set on the target variable.");
        }

        // create model
        Inference inference = options.getInferenceFactory().createInferenceEngine(network);

        // The same query options and output objects are reused for both query passes.
        QueryOptions queryOptions = options.getInferenceFactory().createQueryOptions();
        QueryOutput queryOutput = options.getInferenceFactory().createQueryOutput();

        // Base evidence starts empty and then receives the caller's evidence, as the current
        // evidence does. Both sets are therefore identical during the first pass, and the second
        // pass adds target entries on top of each.
        inference.setBaseEvidence(new DefaultEvidence(network));
        if (evidence != null) {
            inference.getEvidence().copy(evidence);
            inference.getBaseEvidence().copy(evidence);
        }

        // Queried only in the first pass, so it keeps P(target variable) under the caller's
        // evidence alone; it feeds the Bayes step and the output's target probability.
        Table targetDistribution = new Table(target.getVariable());
        inference.getQueryDistributions().add(targetDistribution);

        // baseQueries[i] always matches testVariables.get(i); the later arrays use the same
        // indexing.
        QueryDistribution[] baseQueries = new QueryDistribution[testVariables.size()];
        for (int i = 0; i < testVariables.size(); i++) {
            Variable testVariable = testVariables.get(i);
            if (testVariable == null) {
                throw new IllegalArgumentException("test variable is null");
            }
            if (testVariable.getNode() == null) {
                throw new IllegalArgumentException("test variable does not belong to a node");
            }
            if (testVariable == null ? target.getVariable() == null : testVariable.equals(target.getVariable())) {
                throw new IllegalArgumentException("testVariables cannot include the target");
            }
            if (testVariable.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Only supported for non temporal variables.");
            }

            // A reference check, so a test variable from a copy of the network is rejected even if
            // it looks identical.
            if (testVariable.getNode().getNetwork() != network) {
                throw new IllegalArgumentException("test variable network does not match target network");
            }

            // createDistribution picks a CLGaussian for continuous variables and a Table for
            // discrete ones.
            QueryDistribution queryDistribution = inference.getQueryDistributions().add(createDistribution(testVariable));
            baseQueries[i] = queryDistribution;
        }
        inference.query(queryOptions, queryOutput);

        // Clearing removes the first-pass queries from the engine so the second pass does not
        // recompute them; the held QueryDistribution objects are still read afterwards.
        inference.getQueryDistributions().clear();

        // now set up the model proper
        double[] weights = new double[target.getVariable().getStates().size()];

        for (int i = 0; i < weights.length; i++) {
            weights[i] = (target.getVariable().getStates().get(i) == null ? target == null
                    : target.getVariable().getStates().get(i).equals(target)) ? 0d : 1d;
        }

        inference.getBaseEvidence().setStates(target.getVariable(), weights);
        // The current evidence fixes the target state while the base evidence holds the other
        // states, so the comparison queries contrast target against not-target.
        inference.getEvidence().setState(target.getVariable(), Integer.valueOf(target.getIndex()));

        QueryDistribution[] conditionalQueries = new QueryDistribution[testVariables.size()];
        QueryDistribution[] liftQueries = new QueryDistribution[testVariables.size()];
        QueryDistribution[] differenceQueries = new QueryDistribution[testVariables.size()];

        for (int i = 0; i < testVariables.size(); i++) {
            Variable testVariable = testVariables.get(i);
            QueryDistribution queryDistribution;

            queryDistribution = inference.getQueryDistributions().add(createDistribution(testVariable));
            queryDistribution.setComparison(QueryComparison.NONE);
            // The distance is requested only on the conditional query, and that query's
            // getDistance value becomes the variable's KL divergence output.
            if (options.getKLDivergence()) {
                queryDistribution.setQueryDistance(QueryDistance.K_L_DIVERGENCE);
            }
            conditionalQueries[i] = queryDistribution;

            queryDistribution = inference.getQueryDistributions().add(createDistribution(testVariable));
            queryDistribution.setComparison(QueryComparison.DIFFERENCE);
            differenceQueries[i] = queryDistribution;

            queryDistribution = inference.getQueryDistributions().add(createDistribution(testVariable));
            queryDistribution.setComparison(QueryComparison.LIFT);
            liftQueries[i] = queryDistribution;
        }

        inference.query(queryOptions, queryOutput);

        AutoInsightVariableOutput[] variableOutputs = new AutoInsightVariableOutput[testVariables.size()];
        for (int ti = 0; ti < testVariables.size(); ti++) {

            Variable testVariable = testVariables.get(ti);

            // Continuous test variables get one entry per state with every number null.
            AutoInsightStateOutput[] stateOutputs = new AutoInsightStateOutput[testVariable.getStates().size()];
            for (int i = 0; i < testVariable.getStates().size(); i++) {

                State testState = testVariable.getStates().get(i);
                if (testVariable.getValueType() == VariableValueType.CONTINUOUS) {
                    stateOutputs[i] = new AutoInsightStateOutput(testState, null, null, null, null, null);
                } else {
                    // Index i of the first-pass table is P(state) under the caller's evidence;
                    // index i of the conditional table is P(state | target).
                    double probabilityThis = baseQueries[ti].getDistribution().getTable().get(i);
                    double probabilityThisGivenTarget = conditionalQueries[ti].getDistribution().getTable().get(i);
                    // Bayes' rule, e.g. P(state | target) 0.6 × P(target) 0.2 / P(state) 0.3 =
                    // 0.4; left null when P(state) is 0 to avoid dividing by zero.
                    Double probabilityTargetGivenThis = null;
                    if (probabilityThis > 0d) {
                        probabilityTargetGivenThis = probabilityThisGivenTarget * targetDistribution.get(target.getIndex()) / probabilityThis;
                    }

                    double lift = liftQueries[ti].getDistribution().getTable().get(i);
                    double difference = differenceQueries[ti].getDistribution().getTable().get(i);

                    // NaN results become null; difference is passed before lift to match the
                    // constructor's parameter order.
                    stateOutputs[i] = new AutoInsightStateOutput(
                            testState,
                            probabilityThis,
                            Double.isNaN(probabilityThisGivenTarget) ? null : Double.valueOf(probabilityThisGivenTarget),
                            probabilityTargetGivenThis,
                            Double.isNaN(difference) ? null : Double.valueOf(difference),
                            Double.isNaN(lift) ? null : Double.valueOf(lift));
                }
            }
            variableOutputs[ti] = new AutoInsightVariableOutput(testVariable, conditionalQueries[ti].getDistance(), new AutoInsightStateOutputCollection(Arrays.asList(stateOutputs)));
        }

        AutoInsightOutput output = new AutoInsightOutput(target, targetDistribution.get(target.getIndex()), new AutoInsightVariableOutputCollection(Arrays.asList(variableOutputs)));

        return output;
    }

    /**
     * Only continuous and discrete variables are supported; any other value type throws.
     */
    private static Distribution createDistribution(Variable variable) {
        if (variable.getValueType() == VariableValueType.CONTINUOUS) {
            return new CLGaussian(variable);
        }
        if (variable.getValueType() == VariableValueType.DISCRETE) {
            return new Table(variable);
        }
        throw new IllegalStateException();
    }
}
