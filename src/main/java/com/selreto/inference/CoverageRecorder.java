/*
 * Callback given to the propagator. It multiplies each visited node's factor into a
 * FactorAccumulator, and, when coverage tracking is on, records each node-time reached over an
 * edge in a set shared with the running query, rejecting repeats.
 */
package com.selreto.inference;

import com.selreto.Node;

import java.util.HashSet;

final class CoverageRecorder implements TriConsumer {

	private RelevanceTreeInference owner;
	private HashSet covered;
	private boolean trackCoverage;
	private FactorAccumulator accumulator;
	
	CoverageRecorder(RelevanceTreeInference rti, FactorAccumulator fa, boolean trackCoverage, HashSet covered) {
		this.owner = rti;
		this.accumulator = fa;
		this.trackCoverage = trackCoverage;
		this.covered = covered;
	}
	
	@Override
	public final void accept(Object a, Object b, Object c) {
		final Node nodeU = (Node) a;
        Integer time = (Integer)b;
        boolean edge = (Boolean)c;
		accumulator.multiplyNode(nodeU, time, edge);
        if (trackCoverage && edge) {
            int index = nodeU.getIndex();
            if (time != null) {
                // Flattens node and time into one key: with 10 nodes, node 3 at time 2 gives 3 + 2
                // * 10 = 23, and a null time keeps just 3.
                index += time.intValue() * owner.getNetwork().getNodes().size();
            }
			if (!covered.add(index)) {
				throw new IllegalStateException("Node already covered");
            }
        }
    }

}
