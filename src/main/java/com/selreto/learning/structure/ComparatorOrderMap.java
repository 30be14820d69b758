package com.selreto.learning.structure;

/**
 * Maps a comparator's one-based order to its sort: 1 descending, 2 ascending.
 */
final class ComparatorOrderMap
{
    static final int[] order = {1, 2};
}
