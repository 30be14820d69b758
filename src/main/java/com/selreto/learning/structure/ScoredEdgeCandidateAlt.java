/*
 * Uses the same constructor mapping as ScoredEdgeCandidate: possibleBitGain becomes the lower
 * bound and nodeBound the upper bound.
 */
package com.selreto.learning.structure;

final class ScoredEdgeCandidateAlt extends EdgeCandidate {
    public ScoredEdgeCandidateAlt(Family edge, double worthiness, double pValue, double possibleBitGain, double likelyBitGain, Double nodeBound) {
        super(edge, worthiness, pValue, possibleBitGain, nodeBound);
    }
}
