/*
 * Collects the evidence and running weight of one sample until close records its index. After that
 * it only hands them out: applyTo copies the evidence into an empty target and returns the weight.
 * setEvidence and addWeight throw once the accumulator is closed, and a second close throws.
 */
package com.selreto.data.sampling;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

final class SampleAccumulator  {

    public SampleAccumulator(Network network) {
        super();
        evidence = new DefaultEvidence(network);
    }
    private Evidence evidence;
    private Double weight;
    private Integer index;

    public final boolean getIsClosed() {
        return closed;
    }

    /**
     * The closed flag is set before the index check, so a repeated call throws on the flag.
     */
    public final void close(Integer index) {
        if (closed) {
            throw new IllegalStateException();
        }
        closed = true;
        if (this.index != null) {
            throw new IllegalStateException();
        }
        this.index = index;
    }
    private boolean closed;

    /**
     * The target must be empty. A sample that never received a weight returns 0.0 and copies no
     * evidence.
     */
    public final double applyTo(Evidence targetEvidence) {
        if (targetEvidence.size() != 0) {
            throw new IllegalStateException();
        }

        if (weight != null) {
            targetEvidence.copy(this.evidence);
            return weight;
        }

        return 0.0;
    }

    public final void setEvidence(Variable variable, Integer timeIndex, Double value) {
        if (closed) {
            throw new IllegalStateException();
        }

        evidence.set(variable, value, timeIndex);
    }

    public final Integer getIndex() {
        return index;
    }

    public final void addWeight(double newWeight) {
        if (closed) {
            throw new IllegalStateException();
        }
        // A null weight marks "never weighted", which applyTo treats differently from an
        // accumulated weight of zero.
        if (weight != null) {
            weight += newWeight;
        }
        else {
            weight = newWeight;
        }
    }
}
