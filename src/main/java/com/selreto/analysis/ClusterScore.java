/*
 * Pairs one cluster count with its summed held-out log likelihood; there are no setters, so both
 * values are fixed at construction.
 */
package com.selreto.analysis;

public final class ClusterScore {

    private int clusterCount;
    private double score;

    ClusterScore(int clusterCount, double score) {
        this.clusterCount = clusterCount;
        this.score = score;
    }

    public final int getClusterCount() {
        return clusterCount;
    }

    public final double getScore() {
        return score;
    }
}
