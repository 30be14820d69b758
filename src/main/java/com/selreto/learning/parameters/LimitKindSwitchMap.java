package com.selreto.learning.parameters;

/**
 * Maps an Express limit kind, counted from 1, to the limit it checks: 1 the number of cases, 2
 * the length of a sequence.
 */
final class LimitKindSwitchMap {

    static final int[] values = {1, 2};

    private LimitKindSwitchMap() {
    }
}
