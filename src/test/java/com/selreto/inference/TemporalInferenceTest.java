package com.selreto.inference;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.UnrollOptions;
import com.selreto.UnrollOutput;
import com.selreto.Unroller;
import com.selreto.Variable;

/**
 * A hidden chain H (links of order 1) with an observed child O, an INITIAL parent I of the first
 * slice and a TERMINAL child T of the last; expected numbers come from enumerating I, H at times
 * 0..5 and T.
 */
public class TemporalInferenceTest {

    private static final double[] PI = {0.3, 0.7}, P0 = {0.9, 0.1, 0.2, 0.8}, P1 = {0.6, 0.4, 0.25, 0.75};
    private static final double[] PO = {0.7, 0.3, 0.1, 0.9}, PT = {0.5, 0.2, 0.5, 0.8};
    private static final int[] OBSERVED = {1, 0, 0, 1};

    /** P(H at 2), P(H at 5) and P(T), given O at times 0..3 and, unless h1 is -1, H at time 1. */
    private static double[][] enumerate(int h1) {
        double[][] p = new double[3][2];
        for (int k = 0; k < 256; k++) {
            int[] x = new int[8]; // I, H0..H5, T
            for (int j = 0; j < 8; j++) {
                x[j] = (k >> j) & 1;
            }
            // T's table lists T before H
            double w = h1 >= 0 && x[2] != h1 ? 0 : PI[x[0]] * P0[x[0] * 2 + x[1]] * PT[x[7] * 2 + x[6]];
            for (int t = 1; t < 6; t++) {
                w *= P1[x[t] * 2 + x[t + 1]];
            }
            for (int t = 0; t < 4; t++) {
                w *= PO[x[t + 1] * 2 + OBSERVED[t]];
            }
            p[0][x[3]] += w;
            p[1][x[6]] += w;
            p[2][x[7]] += w;
        }
        for (double[] q : p) {
            double s = q[0] + q[1];
            q[0] /= s;
            q[1] /= s;
        }
        return p;
    }

    private static void set(Node node, int order, double[] values) {
        Table table = node.newDistribution(order).getTable();
        table.copyFrom(values);
        node.getDistributions().set(new NodeDistributionKey(order), table);
    }

    @Test
    public void temporalQueriesMatchEnumerationAndTheUnrolledNetwork() throws Exception {
        Network network = new Network("dbn");
        Node i = new Node("I", 2), h = new Node("H", 2), o = new Node("O", 2), t = new Node("T", 2);
        Node[] nodes = {i, h, o, t};
        TemporalType[] types = {TemporalType.INITIAL, TemporalType.TEMPORAL, TemporalType.TEMPORAL, TemporalType.TERMINAL};
        for (int n = 0; n < 4; n++) {
            nodes[n].setTemporalType(types[n]);
            network.getNodes().add(nodes[n]);
        }
        network.getLinks().add(new Link(i, h));
        network.getLinks().add(new Link(h, h, 1));
        network.getLinks().add(new Link(h, o));
        network.getLinks().add(new Link(h, t));
        set(i, 0, PI);
        set(h, 0, P0);
        set(h, 1, P1);
        set(o, 0, PO);
        set(t, 0, PT);
        Variable vh = h.getVariables().get(0), vo = o.getVariables().get(0), vt = t.getVariables().get(0);
        UnrollOutput unrolled = Unroller.unroll(network, 6, new UnrollOptions());

        Inference[] engines = {new RelevanceTreeInference(network), new RelevanceTreeInference(unrolled.getUnrolled()), new LoopyBeliefInference(network)};
        for (int e = 0; e < 3; e++) {
            Inference inference = engines[e];
            Table[] tables = e == 1
                    ? new Table[] {new Table(unrolled.getUnrolledVariable(vh, 2)), new Table(unrolled.getUnrolledVariable(vh, 5)), new Table(unrolled.getUnrolledVariable(vt, null))}
                    : new Table[] {new Table(vh, 2), new Table(vh, 5), new Table(vt)};
            for (Table table : tables) {
                inference.getQueryDistributions().add(table);
            }
            for (int k = 0; k < 4; k++) {
                if (e == 1) {
                    inference.getEvidence().setState(unrolled.getUnrolledVariable(vo, k), OBSERVED[k]);
                } else {
                    inference.getEvidence().setState(vo, OBSERVED[k], k);
                }
            }
            // loopy belief is exact on this tree; H observed at time 1 is read at its own time
            // in the message to H at time 2
            if (e == 2) {
                inference.getEvidence().setState(vh, 1, 1);
            }
            QueryOptions options = new RelevanceTreeQueryOptions();
            options.setTerminalTime(5);
            inference.query(options, new LoopyBeliefQueryOutput());
            double[][] expected = enumerate(e == 2 ? 1 : -1);
            for (int q = 0; q < 3; q++) {
                assertEquals(expected[q][0], tables[q].get(0), e == 2 ? 0.001 : 1e-9);
                assertEquals(expected[q][1], tables[q].get(1), e == 2 ? 0.001 : 1e-9);
            }
        }
    }
}
