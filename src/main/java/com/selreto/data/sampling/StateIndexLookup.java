/*
 * Finds a cached instantiated row of a table template from the tail states of its sorted
 * variables. Head positions must be null and tail positions set. The row key is the sum of each
 * tail state times that position's stateRepeat. value.second always receives the key, hit or miss,
 * while value.first is the cached row or null. tryLookup only reads rowCache.
 */
package com.selreto.data.sampling;

import com.selreto.HeadTail;
import com.selreto.Table;
import com.selreto.VariableContext;

import java.util.HashMap;
import java.util.Map;

final class StateIndexLookup {

    /** Instantiated rows of each table template, keyed by the row key that tryLookup computes. */
    final Map<Table, Map<Integer, Table>> rowCache = new HashMap<>();

    /**
     * For example, a head followed by two tails with stateRepeat 3 and 1 and states {null, 2, 1}
     * gives key 7.
     */
    public final boolean tryLookup(Table tableTemplate, Integer[] states, Pair<Table, Integer> value) {

        if (tableTemplate.getSortedVariables().size() != states.length) {
            throw new IllegalStateException();
        }
        int key = 0;
        for (int i = 0; i < states.length; i++) {
            VariableContext vc = tableTemplate.getSortedVariables().get(i);
            Integer stateIndex = states[i];
            if (vc.getHeadTail() == HeadTail.HEAD) {
                if (stateIndex != null) {
                    throw new IllegalStateException();
                }
            }
            else {
                if (stateIndex == null) {
                    throw new IllegalStateException();
                }
                key += tableTemplate.stateRepeat(i) * stateIndex;
            }
        }

        Map<Integer, Table> map;

        value.second = key;
        value.first = null;

        if ((map = rowCache.get(tableTemplate)) != null) {
            if ((value.first = map.get(value.second)) != null) {
                return true;
            }
        }
        return false;
    }
}
