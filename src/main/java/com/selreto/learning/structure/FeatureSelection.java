package com.selreto.learning.structure;

import com.selreto.DefaultCancellation;
import com.selreto.Network;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detects which variables are features of a target variable.
 */
public final class FeatureSelection
{
    /**
     * Static methods only, so instantiation is blocked.
     */
    private FeatureSelection()
    {
        // prevent instantiation
    }

    /**
     * Detect features.
     * <p/>
     * The variables must be attached to a node.
     * <p/>
     * Currently the target cannot also be in variables, unless it is temporal.
     *
     * @param target The target variable. Cannot currently be null.
     */
    public final static FeatureSelectionOutput detect(List<Variable> variables, EvidenceReaderCommand evidenceReaderCommand, Variable target, FeatureSelectionOptions options)
    {
        if (variables == null)
        {
            throw new NullPointerException("variables");
        }
        if (evidenceReaderCommand == null)
        {
            throw new NullPointerException("evidenceReaderCommand");
        }
        if (options == null)
        {
            throw new NullPointerException("options");
        }
        if (target == null)
        {
            // TODO: Implement support for null target.
            throw new UnsupportedOperationException("A null target is not currently supported");
        }
        // An empty list throws, because it would yield no candidates and no tests.
        if (variables.size() == 0)
        {
            throw new IllegalArgumentException("Zero variables detected");
        }

        CandidateBuffer candidates = new CandidateBuffer();

        // Check that all variables are in the same network

        Network network = null;
        // The target is non-null at this point, so the network always comes from the target, and
        // each variable must then belong to it.
        if (target != null)
        {
            network = resolveNetwork(target, null);
        }

        for (Variable v : variables)
        {
            // The target may appear in variables only when it is temporal; that case tests the
            // target against its own earlier values.
            if (v == target && v.getNode().getTemporalType() != TemporalType.TEMPORAL)
            {
               throw new IllegalArgumentException("Target cannot also be in variables, unless it is a temporal variable");
            }
            network = resolveNetwork(v, network);

            // A temporal target sits at time 0, and a contemporal target has a null time.
            TimedVariable _target = new TimedVariable(target, target.getNode().getTemporalType() == TemporalType.TEMPORAL ? 0 : null);

            if (v.getNode().getTemporalType() == TemporalType.TEMPORAL)
            {
                if (target != v)
                {
                    throw new UnsupportedOperationException("Cross correlation not yet supported.");
                }
                if (target != v)
                {
                    throw new IllegalStateException();
                }

                // order 1 means variable at t-1 to target at t
                // order 0 means variable at t-0 to target at t, but is invalid, because the target itself is the variable
                // so order 1 is the minimum
                // order 2 means
                // variable at t-2 to target at t, conditioned on variable at t-1

                for (int order = 1; order <= options.getMaxTemporalOrder(); order++)
                {
                    List<TimedVariable> conditioning = new ArrayList<TimedVariable>();
                    // With order 3, conditioning holds lags -1 and -2, and lag -3 is the
                    // candidate. The default maximum of 5 gives five candidates per temporal
                    // variable.
                    for (int t = 1; t < order; t++)
                    {
                        // all of these at a previous time lag
                        conditioning.add(new TimedVariable(v, -t));
                    }

                    Family edge = new Family(
                        // note, this should not include the last most lagged term, as this is the candidate parent
                        new TimedVariable(v, -order), 
                        _target, 
                        conditioning);

                    candidates.add(edge);
                }
            }
            else
            {
                // A contemporal variable gives one candidate with no conditioning set.
                Family edge = new Family(
                    new TimedVariable(v), 
                    _target);

                candidates.add(edge);
            }
        }

        IndependenceOptions independenceOptions = new IndependenceOptions();

        independenceOptions.setMutualInformation(options.getMutualInformation());

        // Results go in by candidate index, so output order follows the order candidates were
        // added, not the order tests return.
        FeatureSelectionTest[] output = new FeatureSelectionTest[candidates.size()];

        IndependenceTester independenceTester = new IndependenceTester(network);

        BetaPrior prior = new BetaPrior();
        prior.reset();

        BoundedEdgeCandidate[] tests = independenceTester.test(candidates, evidenceReaderCommand, independenceOptions, prior, new DefaultCancellation());

        for (int ci = 0; ci < tests.length; ci++)
        {
            BoundedEdgeCandidate test = tests[ci];

            Family edge = test.getEdge();

            int i = candidates.indexOf(edge);

            if (edge.getX().getTime() != null && edge.getX().getTime() != 0)
            {
                throw new IllegalStateException();
            }

            // The lower bound is stored as one minus itself, so 0.03 becomes 0.97. The upper bound
            // fills the mutual information slot, and null bounds stay null.
            output[i] = new FeatureSelectionTest(edge.getX().getVariable(), edge.getY().getVariable(), edge.getY().getTime(), test.getLowerBound() != null ? 1 - test.getLowerBound() : null, test.getUpperBound() != null ? test.getUpperBound() : null);
        }

        return new FeatureSelectionOutput(Arrays.asList(output));
    }

    /**
     * Validates one variable and returns the network that every variable must share. When network
     * is null, the variable's own network is adopted.
     */
    private static Network resolveNetwork(final Variable variable, Network network)
    {
        if (variable == null)
        {
            throw new IllegalArgumentException("Variables cannot be null");
        }
        if (variable.getNode() == null)
        {
            throw new IllegalArgumentException("Variables must belong to nodes");
        }
        // Only contemporal nodes get past this check.
        if (variable.getNode().getTemporalType() != TemporalType.CONTEMPORAL)
        {
            throw new UnsupportedOperationException("Only non temporal nodes are currently supported");
        }
        if (variable.getNode().getNetwork() == null)
        {
            throw new IllegalArgumentException("Variables must belong to a network");
        }
        if (network == null)
        {
            network = variable.getNode().getNetwork();
        }
        else if (variable.getNode().getNetwork() != network)
        {
            throw new IllegalArgumentException("Variables must belong to the same network");
        }

        return network;
    }
}
