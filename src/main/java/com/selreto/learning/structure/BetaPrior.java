/*
 * Holds two values, alpha and beta, that both start at 1.0; reset sets both to 0.0, and only the
 * getters read them.
 */
package com.selreto.learning.structure;

import com.selreto.learning.parameters.DiscretePriorMethod;

final class BetaPrior {
    private double alpha = 1.0;
    private double beta = 1.0;

    public final void reset() {
        alpha = 0.0;
        beta = 0.0;
    }

    public final double getAlpha() {
        return alpha;
    }

    public final double getBeta() {
        return beta;
    }

    BetaPrior() {
        DiscretePriorMethod priorMethod = DiscretePriorMethod.UNIFORM;
    }
}
