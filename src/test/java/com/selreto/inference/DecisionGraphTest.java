/*
 * Builds an influence diagram and runs it through the relevance tree engine and the variable
 * elimination engine. The diagram has a chance node C, a decision D that sees C, and a utility U
 * over both. Each engine is checked for the best policy and its expected utility, then with hard
 * evidence forcing the decision. It is then checked for differences against base evidence on C,
 * and for refusing soft evidence on a decision.
 */
package com.selreto.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

/**
 * A chance node C, a decision D that sees C, and a utility U(C, D): the best policy takes, for
 * each state of C, the decision of the higher utility.
 */
public class DecisionGraphTest {

    @Test
    public void decisionsMaximizeTheExpectedUtility() throws Exception {
        Network network = new Network("decision");
        Node c = new Node("C", 2);
        Variable decision = new Variable("D", VariableValueType.DISCRETE, VariableKind.DECISION);
        decision.getStates().add(new State("a"));
        decision.getStates().add(new State("b"));
        Node d = new Node(decision);
        Node u = new Node("U", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        network.getNodes().add(c);
        network.getNodes().add(d);
        network.getNodes().add(u);
        network.getLinks().add(new Link(c, d));
        network.getLinks().add(new Link(c, u));
        network.getLinks().add(new Link(d, u));
        // P(C=0) = 0.3 and P(C=1) = 0.7, so each expected utility below weighs the C = 0 row by
        // 0.3 and the C = 1 row by 0.7.
        double[] pc = {0.3, 0.7};
        c.setDistribution(new Table(c.getVariables().get(0)));
        c.getDistribution().getTable().copyFrom(pc);
        Table policy = d.newDistribution().getTable();
        // The policy starts uniform; the assertions after each query show the engine reporting the
        // best policy rather than this starting table.
        policy.setAll(0.5);
        d.setDistribution(policy);
        // rows over (C, D)
        double[] utility = {10, -5, 2, 4};
        CLGaussian gaussian = (CLGaussian) u.newDistribution();
        // U is continuous, so each row's utility is held as the mean of a Gaussian with variance
        // 1, and the expected utility is read back as the mean of the query.
        for (int row = 0; row < 4; row++) {
            gaussian.setMean(row, 0, utility[row]);
            gaussian.setVariance(row, 0, 1);
        }
        u.setDistribution(gaussian);

        // The network is shared by both engines, while the query tables are made again for each
        // engine.
        for (Inference inference : new Inference[] {new RelevanceTreeInference(network), new VariableEliminationInference(network)}) {
            Table qd = new Table(decision);
            CLGaussian qu = new CLGaussian(u.getVariables().get(0));
            inference.getQueryDistributions().add(qd);
            inference.getQueryDistributions().add(qu);
            inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
            // a when C = 0 (10 against -5), b when C = 1 (4 against 2)
            assertEquals(pc[0], qd.get(0), 1e-9);
            // 0.3 * 10 + 0.7 * 4 = 5.8.
            assertEquals(pc[0] * utility[0] + pc[1] * utility[3], qu.getMean(0, 0), 1e-9);
            // evidence on a decision leaves only that decision feasible
            inference.getEvidence().setState(decision, 1);
            inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
            assertEquals(1, qd.get(1), 1e-9);
            // With b forced in both rows the expected utility is 0.3 * -5 + 0.7 * 4 = 1.3.
            assertEquals(pc[0] * utility[1] + pc[1] * utility[3], qu.getMean(0, 0), 1e-9);
            // compared with the answers under base evidence C = 1, where the policy decides b
            DefaultEvidence base = new DefaultEvidence(network);
            base.setState(c.getVariables().get(0), 1);
            inference.setBaseEvidence(base);
            // Evidence and queries are emptied so that only the two comparison queries run against
            // the base evidence; qd is reused.
            inference.getEvidence().clear();
            inference.getQueryDistributions().clear();
            Table qc = new Table(c.getVariables().get(0));
            // A difference is current minus base. With base C = 1, C is (0, 1), so the differences
            // are (0.3, -0.3). Under the base the policy decides b, so D is also (0, 1), and its
            // differences match those of C.
            inference.getQueryDistributions().add(qc).setComparison(QueryComparison.DIFFERENCE);
            inference.getQueryDistributions().add(qd).setComparison(QueryComparison.DIFFERENCE);
            inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
            assertEquals(pc[0], qc.get(0), 1e-9);
            assertEquals(pc[1] - 1, qc.get(1), 1e-9);
            assertEquals(pc[0], qd.get(0), 1e-9);
            assertEquals(pc[1] - 1, qd.get(1), 1e-9);
            // soft evidence on a decision is refused
            inference.getEvidence().setStates(decision, new double[] {0.5, 1});
            try {
                inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
