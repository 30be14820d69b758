/*
 * Builds the full conditional table of a noisy-max node by hand and checks three inference engines
 * against it, once with a leak that puts all its mass on Y's first state and once with a real
 * leak. Each engine object runs the same three queries in order: the marginal of Y, X1 given Y =
 * 2, and then Y's difference and KL divergence from Y under base evidence X1 = 1. The query list
 * and evidence are cleared between steps, so each query sees only what was set for it.
 */
package com.selreto.inference;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;

/**
 * A noisy-max node Y (3 states) with parents X1 (2 states) and X2 (3 states): Y is the largest of
 * independent draws from the leak and from each parent's table at the parent's state.
 */
public class NoisyNodeTest {

    private static final double[] X1 = {0.3, 0.7}, X2 = {0.5, 0.2, 0.3};
    /**
     * Rows are indexed by the parent's state and columns by Y's state; each parent's first row
     * puts all its mass on Y = 0, so that parent state never raises the maximum.
     */
    private static final double[][] C1 = {{1, 0, 0}, {0.2, 0.5, 0.3}}, C2 = {{1, 0, 0}, {0.4, 0.6, 0}, {0.1, 0.3, 0.6}};

    /**
     * Stores a table for the noisy node under order 0 and the related node: a parent's table when
     * related is that parent, the leak when related is the node itself.
     */
    private static void set(Node node, Node related, double... values) {
        NodeDistributionKey key = new NodeDistributionKey(0, related);
        Table table = node.newDistribution(key).getTable();
        table.copyFrom(values);
        node.getDistributions().set(key, table);
    }

    @Test
    public void noisyMaxMatchesTheEquivalentFullTable() throws Exception {
        // without a leak (all its mass on the first state) and with one
        for (double[] leak : new double[][] {{1, 0, 0}, {0.8, 0.15, 0.05}}) {
            // the full table, P(Y = y | x1, x2), from the products of the draws' P(at most y)
            double[] y = new double[3], x1GivenY2 = new double[2], yGivenX1 = new double[3];
            for (int a = 0; a < 2; a++) {
                for (int b = 0; b < 3; b++) {
                    // l, c1 and c2 accumulate P(draw <= s) for the leak and the two parent tables;
                    // their product is P(Y <= s), and below keeps that product for s - 1.
                    double below = 0, l = 0, c1 = 0, c2 = 0;
                    for (int s = 0; s < 3; s++) {
                        l += leak[s];
                        c1 += C1[a][s];
                        c2 += C2[b][s];
                        // Joint P(X1 = a, X2 = b, Y = s) as the step in P(Y <= s). For a = 1, b =
                        // 2 and the first leak, the product is 1 * 0.2 * 0.1 = 0.02 at s = 0 and 1
                        // * 0.7 * 0.4 = 0.28 at s = 1, so p at s = 1 is 0.7 * 0.3 * 0.26.
                        double p = X1[a] * X2[b] * (l * c1 * c2 - below);
                        below = l * c1 * c2;
                        y[s] += p;
                        // x1GivenY2 keeps the joint P(X1 = a, Y = 2), divided by y[2] only at the
                        // assertion, while yGivenX1 divides by P(X1 = 1) here to give P(Y = s | X1
                        // = 1) directly.
                        x1GivenY2[a] += s == 2 ? p : 0;
                        yGivenX1[s] += a == 1 ? p / X1[1] : 0;
                    }
                }
            }
            Network network = new Network("noisy");
            Node x1 = new Node("X1", 2), x2 = new Node("X2", 3), noisy = new Node("Y", 3);
            network.getNodes().add(x1);
            network.getNodes().add(x2);
            network.getNodes().add(noisy);
            network.getLinks().add(new Link(x1, noisy));
            network.getLinks().add(new Link(x2, noisy));
            x1.setDistribution(new Table(x1.getVariables().get(0)));
            x1.getDistribution().getTable().copyFrom(X1);
            x2.setDistribution(new Table(x2.getVariables().get(0)));
            x2.getDistribution().getTable().copyFrom(X2);
            noisy.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
            set(noisy, x1, 1, 0, 0, 0.2, 0.5, 0.3);
            set(noisy, x2, 1, 0, 0, 0.4, 0.6, 0, 0.1, 0.3, 0.6);
            set(noisy, noisy, leak);
            // Every engine is held to the same 1e-9 tolerance.
            for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network), new LoopyBeliefInference(network)}) {
                Table ty = new Table(noisy.getVariables().get(0)), tx = new Table(x1.getVariables().get(0));
                inference.getQueryDistributions().add(ty);
                inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
                inference.getQueryDistributions().clear();
                inference.getQueryDistributions().add(tx);
                // Y = 2 is set only after the first query, so ty holds Y's unconditioned marginal.
                inference.getEvidence().setState(noisy.getVariables().get(0), 2);
                inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
                for (int s = 0; s < 3; s++) {
                    assertEquals(y[s], ty.get(s), 1e-9);
                }
                assertEquals(x1GivenY2[1] / y[2], tx.get(1), 1e-9);
                // Y compared with Y given the base evidence X1 = 1, which the expanded copy sees too
                DefaultEvidence base = new DefaultEvidence(network);
                base.setState(x1.getVariables().get(0), 1);
                // With the evidence cleared, X1 = 1 lives only in the base evidence, so ty ends up
                // as the prior minus P(Y | X1 = 1).
                inference.getEvidence().clear();
                inference.getQueryDistributions().clear();
                QueryDistribution query = inference.getQueryDistributions().add(ty);
                query.setComparison(QueryComparison.DIFFERENCE);
                query.setQueryDistance(QueryDistance.K_L_DIVERGENCE);
                inference.setBaseEvidence(base);
                inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
                double kl = 0;
                for (int s = 0; s < 3; s++) {
                    assertEquals(y[s] - yGivenX1[s], ty.get(s), 1e-9);
                    // KL divergence of the base distribution from the current one; terms with zero
                    // base probability add nothing, which keeps 0 * log 0 out of the sum.
                    kl += yGivenX1[s] == 0 ? 0 : yGivenX1[s] * Math.log(yGivenX1[s] / y[s]);
                }
                assertEquals(kl, query.getDistance(), 1e-9);
            }
        }
    }
}
