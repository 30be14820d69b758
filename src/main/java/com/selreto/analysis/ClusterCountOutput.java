/*
 * Holds the cluster scores twice: in the caller's order and sorted best to worst, each exposed
 * through an unmodifiable view.
 */
package com.selreto.analysis;

import java.util.Collections;
import java.util.List;

public final class ClusterCountOutput {

    private List<ClusterScore> scores;
    private List<ClusterScore> bestToWorst;

    ClusterCountOutput(List<ClusterScore> scores, List<ClusterScore> bestToWorst) {
        // These are views over the passed lists, not copies.
        this.scores = Collections.unmodifiableList(scores);
        this.bestToWorst = Collections.unmodifiableList(bestToWorst);
    }

    public final List<ClusterScore> getScores() {
        return scores;
    }

    public final List<ClusterScore> getBestToWorst() {
        return bestToWorst;
    }
}
