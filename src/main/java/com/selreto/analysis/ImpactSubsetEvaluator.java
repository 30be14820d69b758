/*
 * Scores subsets of evidence variables and supplies the information-theory and matrix helpers that
 * scoring and related analysis use. forEachCombination enumerates index subsets and hands each one
 * to a SubsetVisitor. As that visitor, evaluateSubset switches evidence on or off in the shared
 * Inference object, reruns the query, derives probability ratios and KL divergences from the
 * distribution field, and passes one ImpactOutputItem per subset to the action. The entropy,
 * mutual-information and KL routines handle Table distributions directly, and CLGaussian ones
 * through Cholesky factorisation, inversion and log-determinants on plain double arrays. Separate
 * breadth-first walks over node links find leaf nodes, reachability and a common utility variable.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Node;
import com.selreto.NotInDomainException;
import com.selreto.StateContext;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

/**
 * Visitor whose instance fields, all set once in the constructor, hold the inference setup that
 * evaluateSubset reuses for every subset; every other method is static and touches no instance
 * state.
 */
class ImpactSubsetEvaluator implements SubsetVisitor<int[]> {

    /**
     * Draws one sample of the continuous head of g in the given discrete state into mu. mu is
     * first overwritten with the means, then each standard normal draw u_j is added as mu[i] +=
     * u_j * sigma[i][j] for i >= j, so sigma is read as a lower-triangular factor such as the one
     * choleskyDecompose returns. The method returns true on every path.
     */
    public static boolean sampleGaussian(
            CLGaussian g,
            int state,
            double[][] sigma,
            double[] mu,
            Random random) {

        // n is the continuous head count, so mu needs at least n slots and sigma at least n rows
        // of n entries.
        int n = g.getSortedContinuousHead().size();

        for (int i = 0; i < n; i++) {
            mu[i] = g.getMean(state, i);
        }

        // Normals come in pairs; z1 keeps the second one and haveU2 says it is unused. With n = 3,
        // j = 0 draws a pair and uses the first, j = 1 uses the cached one, and j = 2 draws a new
        // pair whose second value is dropped.
        double z1 = Double.NaN;
        boolean haveU2 = false;

        for (int j = 0; j < n; j++) {
            double u;
            if (haveU2) {
                u = z1;
                haveU2 = false;
            } else {
                double t;

                Pair<Double, Double> p = new Pair<Double, Double>();

                double v1, v2;

                // Polar-method rejection: points outside the unit disc or exactly at the origin
                // are redrawn, so about pi/4 (roughly 79%) of attempts are accepted.
                while (true) {
                    v1 = 2.0 * random.nextDouble() - 1.0;
                    v2 = 2.0 * random.nextDouble() - 1.0;

                    t = v1 * v1 + v2 * v2;
                    if (t <= 1.0 && t > 0.0) {
                        break;
                    }
                }

                double logT = java.lang.Math.log(t);

                if (isNegativeInfinity(logT)) {
                    p.first = 0.0;
                    p.second = 0.0;
                } else {
                    // Polar transform c = sqrt(-2 ln t / t). For v1 = 0.6 and v2 = 0, t = 0.36, ln
                    // t = -1.0217, c = sqrt(5.676) = 2.382, giving u = 1.429 and z1 = 0.
                    double c = java.lang.Math.sqrt(-2.0 * logT / t);
                    p.first = v1 * c;
                    p.second = v2 * c;
                }

                u = p.first;
                z1 = p.second;
                haveU2 = true;
            }

            // Only the lower triangle of sigma (i >= j) is read, so the sample equals mean + L * z
            // for a lower-triangular L.
            for (int i = j; i < n; i++) {
                mu[i] += u * sigma[i][j];
            }
        }

        return true;
    }

    /**
     * Returns the lower-triangular Cholesky factor of g's covariance for one discrete state as a
     * full n x n array with zeros above the diagonal, using the same row-by-row recurrence as
     * cholesky but reading covariances straight from g.
     */
    static double[][] choleskyDecompose(
        CLGaussian g,
        int state,
        Holder<Boolean> isPositiveDefinite) {

        int n = g.getSortedContinuousHead().size();

        double [][] A = new double[n][];
        // The flag starts true and is only ever ANDed down, so one failed pivot leaves it false
        // for the whole matrix.
        isPositiveDefinite.value = true;
        for (int i = 0; i < n; i++) {
            A[i] = new double[n];
        }

        for (int i = 0; i < n; i++) {
            double [] ai = A[i];

            double sum = 0.0;
            for (int k = 0; k < i; k++) {
                double [] ak = A[k];

                double x = 0.0;
                for (int j = 0; j < k; j++) {
                    x += ak[j] * ai[j];
                }
                // Off-diagonal entry A[i][k] = (C[i][k] - sum over j < k of A[k][j] * A[i][j]) /
                // A[k][k]. For C = [[4,2],[2,5]]: A[0][0] = 2, A[1][0] = 2 / 2 = 1, the pivot is 5
                // - 1 = 4, and A[1][1] = 2.
                ai[k] = (g.getCovariance(state, i, k) - x) / A[k][k];

                sum += ai[k] * ai[k];
            }

            // d is the pivot; it is positive for every row exactly when the covariance is positive
            // definite.
            double d = g.getCovariance(state, i, i) - sum;

            isPositiveDefinite.value = isPositiveDefinite.value && d > 0.0;

            // A non-positive pivot is clamped to 0 before the square root, so the diagonal gets 0
            // rather than NaN.
            A[i][i] = java.lang.Math.sqrt(java.lang.Math.max(d,0.0));

            for (int j = i + 1; j < n; j++) {
                A[i][j] = 0.0;
            }
        }

        return A;
    }

    /**
     * For each subset size 1..maxSubset, perform k-combination of the n
     * numbers 0, ..., n-1 and process to some action.  Each subset does
     * not contain repeated elements.
     */
    public static void forEachCombination(
            int n,
            int maxSubset,
            SubsetVisitor<int[]> visitor) {

        // Sizes run from 1 up to maxSubset, and each size is walked in lexicographic order; a
        // maxSubset below 1 visits nothing. The same array c is handed to the visitor and then
        // changed in place, so a visitor that keeps a subset must copy it. For n = 4 and k = 2 the
        // order is {0,1}, {0,2}, {0,3}, {1,2}, {1,3}, {2,3}, which is C(4,2) = 6 calls.
        for (int k = 1; k <= maxSubset; k++) {
            int[] c = new int[k];

            // The check runs per size, so with maxSubset larger than n every size up to n is still
            // visited before the exception; for n = 2 and maxSubset = 3, sizes 1 and 2 are
            // visited, then it throws.
            if (k > n) {
                throw new IllegalArgumentException();
            }

            for (int i = 0; i < k; i++) {
                c[i] = i;
            }

            visitor.evaluateSubset(c);

            while (true) {
                // Find first index to update
                int i = k - 1;
                // Position i is at its largest allowed value when c[i] == i + n - k. The scan
                // finds the rightmost position that can still grow; from {0,3} with n = 4 and k =
                // 2, c[1] = 3 is at its maximum, so i = 0 and the next subset is {1,2}.
                while (i >= 0 && c[i] == i + n - k) {
                    i--;
                }
                if (i < 0) {
                    // Done.
                    break;
                } else {
                    // Update c[i]
                    c[i] = c[i] + 1;
                    // Update elements i+1 .. k-1
                    for (int j = i + 1; j < k; j++) {
                        // The tail is reset to the smallest increasing values after c[i], which
                        // keeps elements strictly increasing and therefore free of repeats.
                        c[j] = c[j - 1] + 1;
                    }

                    visitor.evaluateSubset(c);
                }
            }
        }
    }



    /**
     * Returns the single variable that every utility variable drains into: the union of leaf nodes
     * reached from all of their nodes must be exactly one node, and that node must hold exactly
     * one variable. An empty list, several leaf nodes or a multi-variable leaf gives null, and any
     * non-utility variable throws.
     */
    public static Variable findCommonUtilityVariable(List<Variable> utilities) {

        // Find a single utility node that connects all
        // utility variables.

        if (utilities.size() == 0) {
            return null;
        }

        for (Variable v : utilities) {
            if (v.getKind() != VariableKind.UTILITY) {
                throw new IllegalArgumentException("Expecting a list of utility variables");
            }
        }

        // A one-element list returns its variable directly, without walking the graph.
        if (utilities.size() == 1) {
            return utilities.get(0);
        }

        // collectNodes merges the leaf nodes of every variable into a set, so a size of one means
        // they all reach the same leaf.
        HashSet<Node> nodes = collectNodes(utilities, true);

        Node single = null;
        if (nodes.size() == 1) {
            Iterator<Node> en = nodes.iterator();
            if (en.hasNext()) {
                single = en.next();
            }
        }
        if (single == null) {
            return null;
        }

        if (single.getVariables().size() == 1) {
            return single.getVariables().get(0);
        }

        return null;
    }

    /**
     * Breadth-first search along outgoing links from parent, returning true as soon as child is
     * dequeued. A parent equal to child returns false at once, even when a cycle leads back to it.
     */
    public static boolean isReachable(Node parent, Node child) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }

        if (child == null) {
            throw new NullPointerException("child");
        }

        HashSet<Node> visited = new HashSet<Node>();
        Queue<Node> queue = new java.util.LinkedList<Node>();

        if (parent == null ? child == null : parent.equals(child)) {
            return false;
        }

        queue.add(parent);

        while (queue.size() > 0) {
            Node n = queue.remove();
            // HashSet.add returns false for a node already seen, so each node is expanded at most
            // once and cycles do not loop forever.
            if (visited.add(n)) {
                if (n == null ? child == null : n.equals(child)) {
                    return true;
                }
                for (Link link : n.getLinksOut()) {
                    queue.add(link.getTo());
                }
            }
        }

        return false;
    }

    /**
     * The result is a HashSet, so a leaf reached from several variables appears once whatever
     * distinct is; distinct only changes the size of the list findLeafNodes builds along the way.
     */
    public static HashSet<Node> collectNodes(List<Variable> variables, boolean distinct) {
        HashSet<Node> nodes = new HashSet<Node>();
        for (Variable v : variables) {
            List<Node> l = findLeafNodes(v.getNode(), distinct);
            for (Node n : l) {
                nodes.add(n);
            }
        }

        return nodes;
    }

    /**
     * Breadth-first walk along outgoing links, returning nodes that have none. No visited set is
     * kept, so unless distinct is set a leaf reached by several paths appears once per path. The walk ends only if the
     * links form no cycle other than self-links.
     */
    public static List<Node> findLeafNodes(Node startNode, boolean distinct) {
        if (startNode == null) {
            throw new NullPointerException("node");
        }

        Queue<Node> queue = new java.util.LinkedList<Node>();
        List<Node> listResults = new ArrayList<Node>();

        queue.add(startNode);

        while (queue.size() > 0) {
            Node n = queue.remove();

            // A leaf is a node with no outgoing links; a start node with none is returned as its
            // own only leaf.
            if (n.getLinksOut().size() == 0) {
                // contains is a linear scan of the result list, so with distinct set each new leaf
                // costs time proportional to the leaves already found.
                if (!distinct || !listResults.contains(n)) {
                    listResults.add(n);
                }
            } else {
                for (Link link : n.getLinksOut()) {
                    Node z = link.getTo();
                    // Self-links are skipped, so a node whose only link points to itself is
                    // neither a leaf nor expanded and drops out of the result.
                    if (z == null ? n == null : z.equals(n)) {
                        // ignore
                    } else {
                        queue.add(z);
                    }
                }
            }
        }

        return listResults;
    }

    /**
     * Shannon entropy of a Table, in bits when log2 is set and nats otherwise; CLGaussian input is
     * handed to gaussianEntropy. With a non-empty given list the result is H(all) - H(given), the
     * entropy of the remaining variables conditioned on given.
     */
    public static double entropy(Distribution joint, List<VariableContext> given, boolean log2) {

        CLGaussian g = joint instanceof CLGaussian ? (CLGaussian) joint : null;
        if (g != null) {
            return gaussianEntropy(g, given, log2);
        }

        // Any non-CLGaussian distribution must be a Table or this cast throws ClassCastException;
        // a null joint passes the cast and is rejected by the check that follows.
        Table p = (Table) joint;

        if (joint == null) {
            throw new NullPointerException("joint");
        }

        // For discrete distributions (Table and CLGaussian.Table):
        //
        // entropy(p(x))     = -sum(p(x) log p(x)
        // entropy(p(x | y)) = entropy(y, x) - entropy(y)
        // entropy(y)        = -sum(p(y) log p(y))
        //
        // and:
        //
        // entropy(p(x,y)) = entropy(p(x | y)) + entropy(p(y))
        //

        for (VariableContext vc : p.getSortedVariables()) {
            if (vc.getHeadTail() != HeadTail.HEAD) {
                throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");
            }
        }

        // Step 1. Calculate normalization constant

        double weight=0.0;

        // Cells are divided by their total, so unnormalised tables are accepted. For cells [1, 1,
        // 2] the weight is 4, the probabilities are 0.25, 0.25 and 0.5, and the entropy is 1.5
        // bits, or 1.0397 nats.
        for (int i = 0; i < p.size(); i++) {
            weight += p.get(i);
        }

        // Step 2. Calculate entropy

        double h = 0.0;

        for (int i = 0; i < p.size(); i++) {
            double g1 = p.get(i);

            // Zero cells are skipped because 0 * log 0 would be NaN; their limit contribution is
            // 0, and an all-zero table therefore yields 0.
            if (g1 != 0.0) {
                double g2 = g1 / weight;

                if (log2) {
                    // Base-2 logarithm by change of base.
                    double log2g2 = java.lang.Math.log(g2) / java.lang.Math.log(2.0);

                    h += g2 * log2g2;
                } else {
                    h += g2 * java.lang.Math.log(g2);
                }
            }
        }

        h = -h;

        // Step 3. Check if we need to take into account that x and y are given. If so, apply that result as follows

        double hy = 0.0;

        // The given variables are marginalised out of p and their entropy is computed with a null
        // given list, so the recursion is one level deep. With H(X,Y) = 1.5 bits and H(Y) = 1 bit,
        // the result H(X | Y) is 0.5 bits.
        if (given != null && given.size() > 0) {
            Table py = new Table(given);
            py.marginalize(p);

            hy = ImpactSubsetEvaluator.entropy(py, null, log2);
        }

        return h - hy;
    }

    /**
     * Differential entropy of a CLGaussian, with the same optional subtraction of H(given) as
     * entropy. With no continuous head it falls back to the Table; with one discrete state
     * carrying all weight it uses the closed form; with a mixture of states it estimates by
     * sampling.
     */
    public static double gaussianEntropy(CLGaussian p, List<VariableContext> given, boolean log2) {

        // For discrete distributions (Table and CLGaussian.Table):
        //
        // entropy(p(x))     = -sum(p(x) log p(x)
        // entropy(p(x | y)) = entropy(y, x) - entropy(y)
        // entropy(y)        = -sum(p(y) log p(y))
        //
        // and:
        //
        // entropy(p(x,y)) = entropy(p(x | y)) + entropy(p(y))
        //
        // For continuous:
        //
        // h = 1/2 ln((2*pi*e)^k |C|)
        //
        // Where |C| is the determinant of the covariance matrix.

        if (p == null) {
            throw new NullPointerException("joint");
        }

        for (VariableContext vc : p.getSortedVariables()) {
            if (vc.getHeadTail() != HeadTail.HEAD) {
                throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");
            }
        }

        // No continuous head leaves only the discrete table, whose Shannon entropy is the answer.
        if (p.getSortedContinuousHead().size() == 0) {
            // All discrete.
            return entropy(p.getTable(), given, log2);
        }

        // Calculate the entropy of the continuous variables

        double h;

        // Null here means zero or several discrete states carry weight, so the closed form for one
        // Gaussian does not apply.
        Integer loneState = findNonZeroIndex(p);

        if (loneState == null) {
            // The fixed seed 0 makes the sampled estimate repeat exactly for the same
            // distribution.
            h = estimateEntropyBySampling(p, new Random(0));
            if (log2) {
                h = Log2Converter.toLog2(h);
            }
        } else {
            Holder<Boolean> isSPD = new Holder<Boolean>();
            // Log-determinant of that state's covariance through its Cholesky factor; isSPD turns
            // false when a pivot is not positive.
            double detSigma = covarianceLogDeterminant(p, loneState, false, isSPD);
            // A singular covariance gives a log-determinant of -Infinity, so exp yields 0 and the
            // entropy is -Infinity, which callers accept. For one variable with variance 1 the
            // result is 0.5 * ln(17.0795) = 1.4189 nats.
            if (isSPD.value || isNegativeInfinity(detSigma)) {
                h = 0.5 * java.lang.Math.log(
                        java.lang.Math.pow(17.079468445347132, // (2*Math.PI*Math.E)
                        p.getSortedContinuousHead().size()) * (
                        java.lang.Math.exp(detSigma)
                        ));

                if (log2) {
                    h = Log2Converter.toLog2(h);
                }
            } else {
                // Reached only when factorisation failed and the log-determinant is not -Infinity,
                // so no closed-form value is returned.
                throw new IllegalStateException("Covariance matrix is not symmetric positive definite (SPD) and log(determinant) is not -Infinity");
            }
        }

        // Check if we need to take into account that x and y are given. If so, apply that result as follows

        double hy = 0.0;

        // Conditioning works as in entropy: the given variables are marginalised into a new
        // CLGaussian and their entropy subtracted.
        if (given != null && given.size() > 0) {
            CLGaussian py = new CLGaussian(given);
            py.marginalize(p);

            hy = ImpactSubsetEvaluator.gaussianEntropy(py, null, log2);
        }

        return h - hy;
    }

    /**
     * Returns the index of the only discrete state with non-zero weight, or null when zero or
     * several states carry weight. For a table [0, 0.7, 0] it returns 1, for [0.3, 0.7] it returns
     * null.
     */
    private static Integer findNonZeroIndex(CLGaussian g) {
        // Find the only discrete state with non-zero probability, if there is exactly one.

        if (g.getTable().size() == 1) {
            // A one-cell table returns 0 before the head and tail checks run.
            return 0;
        }

        if (g.getSortedContinuousHead().size() == 0) {
            throw new IllegalStateException();
        }

        if (g.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException();
        }

        Integer lastI = null;
        int n = 0;
        // Counts non-zero cells and remembers the last one; the index is only used when the count
        // is exactly one.
        for (int i = 0; i < g.getTable().size(); i++) {
            double p = g.getTable().get(i);
            if (p != 0.0) {
                n++;
                lastI = i;
            }
        }

        if (n == 1) {
            return lastI;
        }

        return null;
    }

    /**
     * Replaces the contents of evidenceDst with the evidence that evidenceSrc holds for each
     * listed variable, writing it under the variable found for it in lookup.
     */
    public static void copyEvidence(Evidence evidenceSrc,Evidence evidenceDst,List<Variable> variables, Map<Variable, Variable> lookup,HashSet<Variable> currentVariables) {

        // Clearing first means a variable that is not in the list ends up with no evidence in the
        // destination.
        evidenceDst.clear();
        evidenceDst.setWeight(evidenceSrc.getWeight());

        for (Variable v : variables) {
            Variable vKey = lookup.get(v);

            EvidenceType t = evidenceSrc.getEvidenceType(v);

            switch (t) {
                case NONE:
                    break;
                case HARD:
                    Double inputValue = evidenceSrc.get(v);
                    evidenceDst.set(vKey, inputValue);
                    break;
                case SOFT:
                    // The soft array is sized from the source variable's state count, so the
                    // mapped destination variable must accept the same number of states.
                    double[] softValues = new double[v.getStates().size()];
                    evidenceSrc.getStates(v, softValues);
                    evidenceDst.setStates(vKey, softValues);
                    break;
                case TEMPORAL:
                    int maxTime = evidenceSrc.getMaxTime(v);

                    // Time slices 0..maxTime are copied one by one; a hard slice with a null value
                    // is skipped, and a slice of any other type than hard or soft, none included,
                    // throws IllegalStateException.
                    for (int t1 = 0; t1 <= maxTime; t1++) {
                        EvidenceType sliceType = evidenceSrc.getEvidenceType(v, t1);

                        if (sliceType == EvidenceType.HARD) {
                            Double hardValue = evidenceSrc.get(v, t1);
                            if (hardValue != null) {
                                evidenceDst.set(vKey, hardValue, t1);
                            }
                        }
                        else if (sliceType == EvidenceType.SOFT) {
                            double[] sliceSoftValues = new double[v.getStates().size()];
                            evidenceSrc.getStates(v, sliceSoftValues, t1);
                            evidenceDst.setStates(vKey, sliceSoftValues, t1);
                        } else {
                            throw new IllegalStateException();
                        }
                    }

                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }


    }

    // Instance fields
    final List variables;
    /**
     * Supplies the subset method; EXCLUDE inverts which variables receive evidence.
     */
    final ImpactOptions options;
    final Inference inference;
    /**
     * Full evidence that evaluateSubset copies from for each variable it switches on.
     */
    final Evidence evidence;
    final QueryOptions queryOptions;
    final QueryOutput queryOutput;
    /**
     * Target states whose probability is read after each query; null turns off probability,
     * difference, distance, increase and decrease, which then stay null.
     */
    final StateContext[] states;
    final Distribution distribution;
    /**
     * Reference probability for increase and difference; it is only divided by when greater than
     * zero.
     */
    final Double baseline;
    /**
     * Value that decrease divides and distance subtracts from.
     */
    final Double total;
    /**
     * Compared against each query result as the q side of the prior KL divergence.
     */
    final Distribution priorDistribution;
    /**
     * Compared with each query result as the p side of the posterior KL divergence.
     */
    final Distribution posteriorDistribution;
    final ImpactAction action;

    /**
     * Stores each argument reference as given.
     */
    ImpactSubsetEvaluator(
            List variables,
            ImpactOptions options,
            Inference inference,
            Evidence evidence,
            QueryOptions queryOptions,
            QueryOutput queryOutput,
            StateContext[] states,
            Distribution distribution,
            Double baseline,
            Double total,
            Distribution priorDistribution,
            Distribution posteriorDistribution,
            ImpactAction action) {
        this.variables = variables;
        this.options = options;
        this.inference = inference;
        this.evidence = evidence;
        this.queryOptions = queryOptions;
        this.queryOutput = queryOutput;
        this.states = states;
        this.distribution = distribution;
        this.baseline = baseline;
        this.total = total;
        this.priorDistribution = priorDistribution;
        this.posteriorDistribution = posteriorDistribution;
        this.action = action;
    }

    /**
     * Called once per index subset. Each index picks a position in variables; under INCLUDE those
     * positions get their evidence and all others are cleared, and under EXCLUDE it is the
     * reverse. With three variables and subset {1}, INCLUDE sets evidence only on variable 1,
     * while EXCLUDE sets it on variables 0 and 2.
     */
    @Override
    public void evaluateSubset(int[] subset) {

        HashSet<Integer> subsetLookup = new HashSet<Integer>();
        for (int n : subset) {
            subsetLookup.add(n);
        }

        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable) variables.get(i);

            boolean contains = subsetLookup.contains(i);

            if (options.getSubsetMethod() == ImpactSubsetMethod.EXCLUDE) {
                contains = !contains;
            }

            if (contains) {
                // The value from evidence.get is written into the inference's own evidence, so the
                // query sees only the chosen variables.
                inference.getEvidence().set(v, evidence.get(v));
            } else {
                inference.getEvidence().clear(v);
            }
        }

        try {
            // Inconsistent evidence is rethrown as an unchecked RuntimeException, which ends the
            // enumeration in forEachCombination.
            inference.query(queryOptions, queryOutput);
        } catch (InconsistentEvidenceException ex) {
            throw new RuntimeException(ex);
        }

        Double stateP = null;

        if (states != null) {
            // The distribution field is read after the query, so each subset gets its own
            // probability only if the query writes its result into that object.
            stateP = distribution.getTable().get(states);
        }

        Double increase = null;
        Double difference = null;

        // The baseline > 0 check avoids dividing by zero. With stateP 0.3 and baseline 0.2,
        // increase is 1.5 and difference is 0.1.
        if (states != null && baseline > 0.0) {
            increase = stateP / baseline;
            difference = stateP - baseline;
        }

        Double decrease = null;
        Double distance = null;

        // Decrease needs stateP above zero; distance is always set when states are given. With
        // total 0.5 and stateP 0.25, decrease is 2 and distance is 0.25.
        if (states != null) {
            if (stateP > 0.0) {
                decrease = total / stateP;
            }

            distance = total - stateP;
        }

        // Both divergences are in nats; klDivergence throws if the distributions differ in
        // variables or are not normalised.
        Double priorKLDivergence = ImpactSubsetEvaluator.klDivergence(priorDistribution, distribution, false);
        Double posteriorKLDivergence = ImpactSubsetEvaluator.klDivergence(distribution, posteriorDistribution, false);

        List subsetVariables = new ArrayList(variables.size());

        // The same include or exclude rule as the first loop, stored as one Boolean per variable
        // in list order.
        for (int i = 0; i < variables.size(); i++) {
            boolean contains = subsetLookup.contains(i);

            if (options.getSubsetMethod() == ImpactSubsetMethod.EXCLUDE) {
                contains = !contains;
            }

            subsetVariables.add(contains);
        }

        ImpactOutputItem item = new ImpactOutputItem(
                subsetVariables,
                stateP,
                difference,
                distance,
                increase,
                decrease,
                priorKLDivergence,
                posteriorKLDivergence);

        // The action receives exactly one item per subset, in enumeration order.
        action.execute(item);
    }

    /**
     * Averages 100000 sampler values, each with weight 1, skipping -Infinity values, and returns
     * the negated mean; the caller converts to bits afterwards when asked.
     */
    private static double estimateEntropyBySampling(Distribution p, Random random) {
        WeightedStatistics ss = new WeightedStatistics();

        DistributionSampler sampler = new DistributionSampler(p, random);
        for (int i = 0; i < 100000; i++) {
            double x = sampler.sample();

            if (!isNegativeInfinity(x)) {
                ss.add(x, 1.0);
            }
        }

        // Fewer than 25000 finite values, a quarter of the draws, makes the estimate unusable and
        // throws.
        if (ss.totalWeight < 25000) {
            throw new IllegalStateException("Large proportion of samples were inconsistent.");
        }

        return -ss.mean;
    }

    public static List<Double> toDoubleList(double[] arr) {
        List<Double> list = new ArrayList<Double>(arr.length);
        for (int i = 0; i < arr.length; i++) {
            list.add(arr[i]);
        }
        return list;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isPositiveInfinity(double d) {
        return Double.POSITIVE_INFINITY == d;
    }

    /**
     * Exact comparison, so NaN returns false.
     */
    public static boolean isNegativeInfinity(double d) {
        return Double.NEGATIVE_INFINITY == d;
    }

    /**
     * Returns the prior Kullback Leibler (KL) divergence from <code>priorQ</code> to <code>posteriorP</code>.
     * The distributions must be defined over the same variables.  Currently, it isn't possible to
     * include a tail distribution, i.e. a conditional distribution.
     * @param priorQ the first distribution.
     * @param posteriorP the second distribution.
     * @param log2 not used; the value is always returned in nats.
     * @return returns the KL Divergence.
     */
    public static double klDivergence(Distribution priorQ, Distribution posteriorP, boolean log2) {
        if (priorQ == null) {
            throw new NullPointerException("priorQ");
        }

        if (posteriorP == null) {
            throw new NullPointerException("posteriorP");
        }

        // Conditional (tail) variables and decision or utility variables are rejected before any
        // numbers are read.
        checkKlDivergenceSupported(priorQ);
        checkKlDivergenceSupported(posteriorP);

        // A CLGaussian with no continuous variables is reduced to its Table, so such input goes
        // through the discrete path.
        priorQ = simplifyToTable(priorQ);
        posteriorP = simplifyToTable(posteriorP);

        // The variable sets must have equal size and one must contain the other, which makes them
        // equal as sets.
        if (priorQ.getSortedVariables().size() != posteriorP.getSortedVariables().size()
            || !priorQ.getSortedVariables().containsAll(posteriorP.getSortedVariables(), false)) {
            throw new IllegalArgumentException("The variables in q and p do not match");
        }

        // Ensure q and p are normalized

        checkNormalized(priorQ);

        checkNormalized(posteriorP);

        // We can now assume that q and p have the same distribution type.

        double result;

        // Both continuous goes to the closed-form Gaussian divergence, both discrete to the cell
        // sum, and a mix of the two throws.
        if (priorQ instanceof CLGaussian && posteriorP instanceof CLGaussian) {

            result = gaussianKlDivergence((CLGaussian)priorQ, (CLGaussian)posteriorP);
        } else if (priorQ instanceof CLGaussian) {

            throw new IllegalStateException();
        } else if (posteriorP instanceof CLGaussian) {

            throw new IllegalStateException();
        } else {
            result = discreteKlDivergence(priorQ.getTable(), posteriorP.getTable());
        }

        return result;
    }

    private static void checkNormalized(Distribution p) {
        // Accepts a sum within 1e-6 of 1: 0.9999995 passes, 0.999 throws.
        double weight = p.getTable().sum();
        final double tolerance = 0.000001;
        if (Math.abs(weight - 1) > tolerance) {
            throw new IllegalArgumentException("Discrete distributions must be normalized (sum to 1).  This includes continuous distributions, e.g. a CLGaussian distribution x should have x.Table[0] == 1.");
        }
    }

    /**
     * Computes the sum of p log(p / q) in nats, pairing cells of q and p by index. For p = [0.5,
     * 0.5] and q = [0.25, 0.75] it gives 0.5 ln 2 + 0.5 ln(2/3) = 0.3466 - 0.2027 = 0.1438.
     */
    private static double discreteKlDivergence(Table q, Table p) {

        double result = 0.0;

        for (int i = 0; i < q.size(); i++) {
            double q1 = q.get(i);
            double p1 = p.get(i);

            // A zero p cell adds nothing, even when its q cell is also zero.
            if (p1 == 0.0) {
                // The term is 0 times log(x) = 0
                continue;
            }

            // A non-zero p over a zero q would make the divergence infinite, so it is reported as
            // NotInDomainException instead.
            if (q1 == 0.0 && p1 != 0.0) {
                //Posterior probability must be zero if prior is too.
                throw new NotInDomainException(String.format("Posterior value P(i) must be zero if the prior value Q(i) is also zero.  P(i) = %f, Q(i) = %f", p1, q1));
            }

            double b = p1 * (Math.log(p1) - Math.log(q1));

            result += b;
        }

        return result;
    }

    /**
     * Builds the full n x n covariance from discrete state 0; gaussianKlDivergence calls it only
     * after rejecting distributions with discrete variables.
     */
    private static double[][] getCovarianceMatrix(CLGaussian g, int state) {
        int n = g.getSortedContinuousHead().size();
        double[][] result = new double[n][];
        for (int row = 0; row < n; row++) {
            result[row] = new double[n];
            for (int i = 0; i < n; i++) {
                result[row][i] = g.getCovariance(0, row, i);
            }
        }

        return result;
    }

    /**
     * Means are returned as an n x 1 column so transpose, subtract and multiply can treat them as
     * matrices.
     */
    private static double[][] getMeanVector(CLGaussian g, int state) {
        int n = g.getSortedContinuousHead().size();
        double[][] result = new double[n][];
        for (int row = 0; row < n; row++) {
            result[row] = new double[1];
            result[row][0] = g.getMean(0, row);
        }

        return result;
    }

    /**
     * True only when table weights, means, variances and the upper-triangle covariances all
     * compare exactly equal with ==, so values that differ by rounding give false and the full
     * formula runs. Mismatched sizes or any continuous tail throw.
     */
    private static boolean haveSameParameters(CLGaussian p, CLGaussian q) {
        if (p.getSortedVariables().size() != q.getSortedVariables().size()) {
            throw new IllegalStateException();
        }

        if (p.getSortedContinuousHead().size() != q.getSortedContinuousHead().size()) {
            throw new IllegalStateException();
        }

        if (p.getSortedContinuousTail().size() > 0 || q.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException();
        }

        int n = p.getSortedContinuousHead().size();

        for (int x = 0; x < p.getTable().size(); x++) {
            double pX = p.getTable().get(x);
            double qX = q.getTable().get(x);

            if (pX != qX) {
                return false;
            }

            for (int i = 0; i < n; i++) {
                if (p.getMean(x, i) != q.getMean(x, i)) {
                    return false;
                }
                if (p.getVariance(x, i) != q.getVariance(x, i)) {
                    return false;
                }
                for (int j = i + 1; j < n; j++) {
                    if (p.getCovariance(x, i, j) != q.getCovariance(x, i, j)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Computes D(P || Q) between two single Gaussians, in nats, as 0.5 * (tr(S0^-1 S1) + (mu0 -
     * mu1)^T S0^-1 (mu0 - mu1) - n + ln det S0 - ln det S1), where index 0 is the prior Q and
     * index 1 the posterior P. Discrete variables in the prior are rejected.
     */
    private static double gaussianKlDivergence(CLGaussian priorQ, CLGaussian posteriorP) {

        if (priorQ.getSortedContinuousHead().size() == 0) {
            throw new IllegalStateException();
        }

        if (priorQ.getSortedContinuousTail().size() != 0) {
            throw new IllegalStateException();
        }

        if (priorQ.getTable().getSortedVariables().size() > 0) {
            throw new UnsupportedOperationException("KL divergence not currently supported for distributions with both continuous and discrete variables");
        }

        // Identical parameters return 0 at once, which also covers identical singular covariances
        // that could not be inverted.
        boolean haveSameParameters = ImpactSubsetEvaluator.haveSameParameters(priorQ, posteriorP);

        if (haveSameParameters) {
            return 0.0;
        }

        int n = priorQ.getSortedContinuousHead().size();

        // tr = +(trace(iS0 * S1))
        // quad = ((-mu0 + mu1).Transpose * iS0 * (-mu0 + mu1)) [0,0]
        // result = (tr + quad - n + (log(S0).Determinant - log(S1).Determinant)) / 2

        double[][] meanVector0 = ImpactSubsetEvaluator.getMeanVector(priorQ, 0);
        double[][] meanVector1 = ImpactSubsetEvaluator.getMeanVector(posteriorP, 0);

        double[][] sigma0 = ImpactSubsetEvaluator.getCovarianceMatrix(priorQ, 0);
        double[][] sigma1 = ImpactSubsetEvaluator.getCovarianceMatrix(posteriorP, 0);

        // Compute inverse of Sigma0

        Pair<Boolean, double[][]>pair0 = new Pair<Boolean, double[][]>();
        // Gives the inverse of the prior covariance plus its Cholesky factor and SPD flag through
        // pair0.
        double[][] sigma0Inverse = ImpactSubsetEvaluator.inverseFromCholesky(
                sigma0,
                pair0);

        boolean isSpd0 = pair0.first;
        double[][] cholesky0 = pair0.second;

        // Compute Sigma1's Cholesky

        Pair<Boolean, double[][]>pair1 = new Pair<Boolean, double[][]>();
        // The posterior is factorised only for its log-determinant and flag; its computed inverse
        // is discarded.
        ImpactSubsetEvaluator.inverseFromCholesky(
                sigma1,
                pair1);

        boolean isSpd1 = pair1.first;
        double[][] cholesky1 = pair1.second;

        // Closed form when both are positive definite. For Q = N(0, 1) and P = N(1, 4): tr = 4,
        // quad = 1, n = 1, ln det S0 = 0 and ln det S1 = 1.386, so the result is 0.5 * (4 + 1 - 1
        // - 1.386) = 1.307.
        if (isSpd0 && isSpd1) {

            double tr = 0.0;

            {
                double[][] m = ImpactSubsetEvaluator.multiply(sigma0Inverse, sigma1);
                for (int i = 0; i < n; i++) {
                    tr += m[i][i];
                }
            }

            double quad = 0.0;

            {
                // The mean difference is mu0 - mu1; its sign does not matter because the quadratic
                // form uses it on both sides.
                double [][] mm = ImpactSubsetEvaluator.subtract(meanVector0, meanVector1);

                double [][] trans = ImpactSubsetEvaluator.transpose(mm);
                double [][] transMult = ImpactSubsetEvaluator.multiply(trans, sigma0Inverse);
                double [][] quadM = ImpactSubsetEvaluator.multiply(transMult, mm);

                // A 1 x n row times n x n times n x 1 column must give a single 1 x 1 value.
                if (quadM.length != 1) {
                    throw new IllegalStateException();
                }

                if (quadM[0].length != 1) {
                    throw new IllegalStateException();
                }

                quad = quadM[0][0];
            }

            // Each log-determinant is twice the sum of the logs of the factor's diagonal.
            double logDeterminant0 = logDeterminant(cholesky0);
            double logDeterminant1 = logDeterminant(cholesky1);

            double result = 0.5 * (tr + quad - n + (logDeterminant0 - logDeterminant1));
            return result;
        } else if (haveSameParameters) {
            throw new IllegalStateException();
        } else {
            // When either covariance is not positive definite the divergence is reported as
            // +Infinity.
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Rejects any tail variable and any variable whose kind is not PROBABILITY.
     */
    private static void checkKlDivergenceSupported(Distribution distribution) {
        for (VariableContext vc : distribution.getSortedVariables()) {
            if (vc.isTail()) {
                throw new UnsupportedOperationException("Tail (conditional) variables not supported");
            }
            if (vc.getVariable().getKind() != VariableKind.PROBABILITY) {
                throw new UnsupportedOperationException("Kullback Leibler divergence not supported for decision or utility nodes");
            }
        }
    }

    private static Distribution simplifyToTable(Distribution distribution) {
        // Convert to a Table rather than CLGaussian if there are no continuous variables.

        CLGaussian g = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;

        if (g == null) {
            return distribution;
        }

        // Only a CLGaussian with neither continuous head nor continuous tail variables is replaced
        // by its table; any other distribution is returned unchanged.
        if (g.getSortedContinuousHead().size() == 0 && g.getSortedContinuousTail().size() == 0) {
            distribution = g.getTable();
        }
        return distribution;

    }

   /**
    * The argument is treated as a lower-triangular Cholesky factor, not as the matrix itself: only
    * its diagonal is read.
    */
   public static double logDeterminant(double[][] a) {
        double result = logDeterminantFromCholesky(a);

        return result;
    }

    /**
     * Copies one discrete state's covariance into a square array, factorises it with cholesky and
     * returns its natural log-determinant, reporting through isPositiveDefinite whether every
     * pivot was positive. A zero pivot contributes log 0 and gives -Infinity.
     */
    public static double covarianceLogDeterminant(
            CLGaussian gaussian,
            int state,
            boolean log2,
            Holder<Boolean> isPositiveDefinite) {

        double result;

        if (gaussian.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException();
        }

        int n = gaussian.getSortedContinuousHead().size();
        double[][] a = new double[n][];

        for (int row = 0; row < n; row++) {
            a[row] = new double[n];
            for (int i = 0; i < n; i++) {
                a[row][i] = gaussian.getCovariance(state, row, i);
            }
        }

        Holder<Boolean> isSPD = new Holder<Boolean>();
        double[][] L = cholesky(a, isSPD);

        result = ImpactSubsetEvaluator.logDeterminantFromCholesky(L);
        isPositiveDefinite.value = isSPD.value;

        return result;
    }

    /**
     * Returns the n x m transpose of an m x n matrix; b needs at least one row and every row is
     * taken to be as long as the first. [[1],[2]] becomes [[1,2]].
     */
    public static double[][] transpose(double[][] b) {
        // m x n

        int m = b.length;
        int n = b[0].length;

        double[][] t = new double[n][];
        for (int row = 0; row < n; row++) {
            t[row] = new double[m];
        }

        for (int row = 0; row < m; row++) {
            for (int i = 0; i < n; i++) {
                double[] t_i = t[i];
                t_i[row] = b[row][i];
            }
        }

        return t;
    }

    /**
     * Element-wise a - b; the shapes are compared using the first row of each, so both need at
     * least one row.
     */
    public static double[][] subtract(double[][] a, double[][] b) {
        // m x n

        int m = a.length;
        int n = a[0].length;

        int bm = b.length;
        int bn = b[0].length;

        if (m != bm) {
            throw new IllegalStateException();
        }

        if (n != bn) {
            throw new IllegalStateException();
        }

        double[][] result = new double[m][];

        for (int row = 0; row < m; row++) {
            result[row] = new double[n];
            for (int i = 0; i < n; i++) {
                result[row][i] = a[row][i] - b[row][i];
            }
        }

        return result;
    }

    /**
     * Standard m x n by n x p product. A 1 x 2 [[1,2]] times a 2 x 1 [[3],[4]] gives [[11]].
     */
    public static double[][] multiply(double[][] a, double[][] b) {
        // m x n
        int m = a.length;
        int n = a[0].length;

        // n x p
        int bn = b.length;
        int p = b[0].length;

        if (n != bn) {
            throw new IllegalStateException();
        }

        double[][] result = new double[m][];

        for (int i = 0; i < m; i++) {
            result[i] = new double[p];
            for (int j = 0; j < p; j++) {
                double x = 0.0;
                for (int k = 0; k < n; k++) {
                    x += a[i][k] * b[k][j];
                }
                result[i][j] = x;
            }
        }

        return result;
    }

    /**
    * Calculates the mutual information I(X;Y) of this distribution P for the specified variables,
    * <blockquote><pre>
    * I(X;Y) = H(X) + H(Y) - H(X,Y)
    * </pre></blockquote>
    * in nats.  The <code>z</code> and <code>log2</code> arguments are not used.
    * @param distribution the distribution.
    * @param x the x set of variables.
    * @param y the y set of variables.
    * @param z not used.
    * @param log2 not used.
    * @return returns the mutual information for this distribution for the specified x and y.
    */
    public static double mutualInformation(Distribution distribution, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean log2) {
        // z is replaced by null and log2 by false, so the unconditional formula is always used and
        // the value is in nats, clamped at zero by the shared routine.
        return conditionalMutualInformation(distribution, x, y, null, false);
    }

    /**
    * Calculates the mutual information I(X;Y) of this distribution P for the specified variables,
    * <blockquote><pre>
    * I(X;Y) = H(X) + H(Y) - H(X,Y)
    * </pre></blockquote>
    * or conditional mutual information I(X;Y|Z),
    * <blockquote><pre>
    * I(X;Y|Z) = H(X,Z) + H(Y,Z) - H(X,Y,Z) - H(Z)
    * </pre></blockquote>
    * @param distribution the distribution.
    * @param x the x set of variables.
    * @param y the y set of variables.
    * @param z the optional z set of variables.
    * @param log2 whether to return the value in log2.
    * @return returns the mutual information for this distribution for the specified x and y.
    */
    private static double conditionalMutualInformation(Distribution distribution, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean log2) {
        // Computes I(X;Y|Z) from entropies of marginals built by marginalising the joint, using
        // gaussianEntropy for a CLGaussian and entropy for a Table; arguments are checked first,
        // and the result is clamped to be non-negative.
        double mi;

        CLGaussian g = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
        if (g != null) {
            checkMutualInformationArgs(g, x, y, z);

            // With a non-empty z, four joint entropies are combined: H(X,Z) + H(Y,Z) - H(X,Y,Z) -
            // H(Z).
            if (z != null && z.size() > 0) {
                double xyzE = gaussianEntropy(g, null, log2);

                // The combined list puts z first, then x; the variables in it define the
                // marginal's variables.
                List<VariableContext> xz = new ArrayList<VariableContext>();
                xz.addAll(z);
                xz.addAll(x);

                CLGaussian u = new CLGaussian(xz);
                u.marginalize(g);

                Double xzE = gaussianEntropy(u, null, log2);

                List<VariableContext> yz = new ArrayList<VariableContext>();
                yz.addAll(z);
                yz.addAll(y);

                CLGaussian uy = new CLGaussian(yz);
                uy.marginalize(g);

                Double yzE = gaussianEntropy(uy, null, log2);

                CLGaussian uz = new CLGaussian(z);
                uz.marginalize(g);

                Double zE = gaussianEntropy(uz, null, log2);

                mi = xzE + yzE - xyzE - zE;
            } else if (z != null && z.size() > 0) {
                throw new IllegalStateException();
            } else {
                // Without z, the marginals over x and over y are built and their entropies
                // compared with the joint entropy.
                CLGaussian px = new CLGaussian(x);
                px.marginalize(g);

                CLGaussian py = new CLGaussian(y);
                py.marginalize(g);

                // h(X,Y) = h(X) + h(Y) if D(X,Y)==0

                double xE = gaussianEntropy(px, null, log2);
                // Checking for -Infinity before the other entropies avoids -Infinity minus
                // -Infinity, which would give NaN; the mutual information is taken as zero.
                if (isNegativeInfinity(xE)) {
                    // A differential entropy of -Infinity gives a mutual information of zero.
                    mi = 0.0;
                } else {
                    double yE = gaussianEntropy(py, null, log2);
                    if (isNegativeInfinity(yE)) {
                        // A differential entropy of -Infinity gives a mutual information of zero.
                        mi = 0.0;
                    } else {
                        double xyE = gaussianEntropy(g, null, log2);
                        mi = xE + yE - xyE;
                    }
                }
            }
        } else {
            // Any distribution that is not a CLGaussian must be a Table, or this cast throws
            // ClassCastException.
            Table gt = (Table) distribution;

            checkMutualInformationArgs(gt, x, y, z);

            if (z != null && z.size() > 0) {
                double xyzE = entropy(gt, null, log2);

                List<VariableContext> xz = new ArrayList<VariableContext>();
                xz.addAll(z);
                xz.addAll(x);

                Table u = new Table(xz);
                u.marginalize(gt);

                Double xzE = entropy(u, null, log2);

                List<VariableContext> yz = new ArrayList<VariableContext>();
                yz.addAll(z);
                yz.addAll(y);

                Table uy = new Table(yz);
                uy.marginalize(gt);

                Double yzE = entropy(uy, null, log2);

                Table uz = new Table(z);
                uz.marginalize(gt);

                Double zE = entropy(uz, null, log2);

                mi = xzE + yzE - xyzE - zE;
            } else if (z != null && z.size() > 0) {
                throw new IllegalStateException();
            } else {
                Table px = new Table(x);
                px.marginalize(gt);

                Table py = new Table(y);
                py.marginalize(gt);

                // h(X,Y) = h(X) + h(Y) if D(X,Y)==0

                double xE = entropy(px, null, log2);
                double yE = entropy(py, null, log2);
                double xyE = entropy(gt, null, log2);
                mi = xE + yE - xyE;
            }
        }

        // Clamping to zero absorbs small negative results from rounding or sampled entropies;
        // -1e-12 becomes 0.
        return Math.max(0.0, mi);
    }

    /**
    * Calculates the mutual information I(X;Y) of this distribution P for the specified variables x and y,
    * <blockquote><pre>
    * I(X;Y) = H(X) + H(Y) - H(X,Y)
    * </pre></blockquote>
    * @param distribution the distribution.
    * @param x the x variable.
    * @param y the y variable.
    * @param log2 whether to return the value in log2.
    * @return returns the mutual information for this distribution for the specified x and y.
    */
    public static double mutualInformationOfVariables(Distribution distribution, VariableContext x, VariableContext y, boolean log2) {
        // Wraps each single variable in a one-element list and uses the conditional routine with
        // no z.
        return conditionalMutualInformation(distribution, Arrays.asList(x), Arrays.asList(y), null, log2);
    }

    /**
     * Rules enforced: joint, x and y are non-null, x and y are non-empty, the joint has only head
     * probability variables, every x, y and z entry is in the joint, and y and z share no entry
     * with x or with each other as checked.
     */
    private static void checkMutualInformationArgs(Distribution distribution, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z) {
        if (distribution == null) {
            throw new NullPointerException("joint");
        }

        if (x == null) {
            throw new NullPointerException("x");
        }

        if (y == null) {
            throw new NullPointerException("y");
        }

        if (x.size() == 0) {
            throw new IllegalArgumentException("x cannot be empty");
        }

        if (y.size() == 0) {
            throw new IllegalArgumentException("y cannot be empty");
        }

        for (VariableContext vc : distribution.getSortedVariables()) {
            if (vc.getHeadTail() != HeadTail.HEAD) {
                throw new UnsupportedOperationException("Mutual information & conditional mutual information require the joint distribution which cannot have tail variables.");
            }
            if (vc.getVariable().getKind() != VariableKind.PROBABILITY) {
                throw new UnsupportedOperationException("Mutual information not supported for decision or utility nodes");
            }
        }

        for (VariableContext vc : x) {
            int i = distribution.getSortedVariables().indexOf(vc, false);

            if (i < 0) {
                throw new IllegalArgumentException("x was not found in joint");
            }
        }

        for (VariableContext vc : y) {
            int i = distribution.getSortedVariables().indexOf(vc, false);

            if (i < 0) {
                throw new IllegalArgumentException("y was not found in joint");
            }
            if (x.contains(vc)) {
                throw new IllegalArgumentException("x and y must be distinct");
            }
        }

        if (z != null) {
            for (VariableContext vc : z) {
                int i = distribution.getSortedVariables().indexOf(vc, false);

                if (i < 0) {
                    throw new IllegalArgumentException("z was not found in joint");
                }

                if (x.contains(vc) || y.contains(vc)) {
                    throw new IllegalArgumentException("x, y and z must be distinct");
                }
            }
        }
    }

    /**
     * Estimates the area under a curve defined by discrete trapezoids and the x axis.
     *
     * @param points the p coordinates.  The p coordinates must be sorted by x.
     * @return returns the area.
     */
    static double trapezoidIntegral(Iterable<DoublePair> points) {

        // For points (0,0), (1,2), (3,2) the trapezoids are 1 * 1 and 2 * 2, so the area is 5.
        // Equal x values add nothing, and points below the axis subtract area.
        Double previousX = null;
        Double previousY = null;
        double result = 0.0;

        int count = 0;

        for (DoublePair p : points) {
            double x = p.first;
            double y = p.second;

            if (previousX != null) {
                // Only decreasing x is rejected, so repeated x values pass.
                if (x < previousX) {
                    throw new IllegalArgumentException("Values must be sorted by x");
                }
                double dx = x - previousX;
                double dy = (y + previousY) / 2.0;

                result += dx * dy;
            }
            previousX = x;
            previousY = y;

            count++;
        }

        // The count is checked after the loop, so fewer than two points throws even though no
        // trapezoid was formed.
        if (count < 2) {
            // Need at least two points to measure the area.
            throw new IllegalStateException();
        }

        return result;
    }

    /**
     * ln det = 2 * sum of ln L[i][i], because the determinant is the square of the diagonal
     * product. For L = [[2],[1,2]] this gives 2 * (ln 2 + ln 2) = 2.7726 = ln 16, the determinant
     * of [[4,2],[2,5]]. A zero diagonal entry gives -Infinity.
     */
    static double logDeterminantFromCholesky(double[][] lowerTriangular) {
        double result = 0.0;

        for (int i = 0; i < lowerTriangular.length; i++) {
            result += java.lang.Math.log(lowerTriangular[i][i]);
        }

        return 2.0 * result;
    }

    static double[][] inverseFromCholesky(double[][] sigma, Pair<Boolean,double[][]> outLowerTriangularPair) {
        Holder<Boolean> isSpd = new Holder<Boolean>();

        double[][] lowerTriangular = cholesky(sigma, isSpd);

        outLowerTriangularPair.first = isSpd.value;
        outLowerTriangularPair.second = lowerTriangular;

        // Invert sigma by forward / backward substitution with its Cholesky factor,
        // starting from the identity matrix.

        double[][] result = new double[lowerTriangular.length][];
        // The identity is the right-hand side; it is overwritten in place with the solution.
        for (int i = 0; i < result.length; i++) {
            result[i] = new double[result.length];
            result[i][i] = 1.0;
        }

        // Forward elimination

        double [][] sigma0 = result;

        // The factor is jagged, so every read of it uses a column index no greater than its row
        // index.
        double [][] siga = lowerTriangular;

        int n = sigma0.length;

        for (int i = 0; i < n; i++) {
            double [] sigma0_i = sigma0[i];
            double [] siga_i = siga[i];

            double siga_ii = siga_i[i];

            // Row i of Y is (I_i - sum over u < i of L[i][u] * Y_u) / L[i][i]; rows above i are
            // already solved.
            for (int j = 0; j < n; j++) {
                for (int u = 0; u < i; u++) {
                    double [] sigma0_u = sigma0[u];
                    double siga_iu = siga_i[u];

                    sigma0_i[j] -= (sigma0_u[j] * siga_iu);
                }

                sigma0_i[j] /= siga_ii;
            }
        }

        // Back substitution

        for (int i = n - 1; i >= 0; i--) {
            double [] sigma0_i = sigma0[i];
            double siga_ii = siga[i][i];

            for (int j = 0; j < n; j++) {
                for (int u = i + 1; u < n; u++) {
                    double [] sigma0_u = sigma0[u];
                    double siga_ui = siga[u][i];

                    sigma0_i[j] -= (sigma0_u[j] * siga_ui);
                }

                sigma0_i[j] /= siga_ii;
            }
        }

        return result;
    }

    // Cholesky-Banachiewicz decomposition into a lower triangular (jagged) matrix.
    static double [][] cholesky(double [][] data, Holder<Boolean> isPositiveDefinite) {

        // Rows are jagged with row + 1 entries, so only the lower triangle is stored, and only the
        // lower triangle and diagonal of data are read.
        int n = data.length;
        double [][] a = new double[n][];

        for (int row = 0; row < n; row++) {
            a[row] = new double[row + 1];
        }

        isPositiveDefinite.value = true;

        for (int i = 0; i < n; i++) {
            double [] ai = a[i];

            double sum = 0.0;
            for (int k = 0; k < i; k++) {
                double [] ak = a[k];

                double x = 0.0;
                for (int j = 0; j < k; j++) {
                    x += ak[j] * ai[j];
                }
                // Same recurrence as choleskyDecompose: for [[4,2],[2,5]] row 1 gets 2 / 2 = 1,
                // then the pivot 5 - 1 = 4 gives a diagonal of 2, so the factor is [[2],[1,2]].
                ai[k] = (data[i][k] - x) / a[k][k];

                sum += ai[k] * ai[k];
            }

            double d = data[i][i] - sum;

            // A pivot that is not positive clears the flag and stores 0 on the diagonal, which
            // logDeterminantFromCholesky turns into -Infinity.
            if (d > 0.0) {
                ai[i] = java.lang.Math.sqrt(d);
            } else {
                isPositiveDefinite.value = false;
                ai[i] = 0.0;
            }
        }

        return a;
    }

}
