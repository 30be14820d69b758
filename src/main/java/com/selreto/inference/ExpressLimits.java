package com.selreto.inference;

/**
 * Maps an Express limit kind, counted from 1, to the limit it checks: 1 the number of cases, 2
 * the length of a sequence.
 */
final class ExpressLimits {

    static final int[] switchMap = {1, 2};

    private ExpressLimits() {
    }
}
