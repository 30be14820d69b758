/*
 * Mutable box carrying a single double score between callers.
 */
package com.selreto.inference;

final class ScoreHolder {
    public double score;
}
