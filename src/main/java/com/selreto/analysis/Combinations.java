/*
 * Enumerates every combination of state indices across a list of counts, like an odometer whose
 * last position changes fastest. Each combination is passed to the action. When missing values are
 * enabled, each position can also be null, and the all-null combination is reported only if that
 * option is set too. The same array is mutated and passed on every call.
 */
package com.selreto.analysis;

import com.selreto.Variable;

import java.util.List;

public final class Combinations {

    private Combinations() {
    }

    /**
     * Uses each variable's state count as its position's range.
     */
    public static void enumerate(List<Variable> variables, CombinationAction combinationAction, CombinationOptions options) {
        if (variables == null) {
            throw new NullPointerException("variables");
        }
        int[] variableStates = new int[variables.size()];
        for (int i = 0; i < variableStates.length; i++) {
            variableStates[i] = variables.get(i).getStates().size();
        }
        enumerate(variableStates, combinationAction, options);
    }

    public static void enumerate(int[] counts, CombinationAction combinationAction, CombinationOptions options) {
        if (counts == null) {
            throw new NullPointerException("counts");
        }
        if (combinationAction == null) {
            throw new NullPointerException("combinationAction");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        if (counts.length == 0) {
            throw new IllegalArgumentException("Zero variables were specified.");
        }
        // Without missing values the start is all zeros; with them, the array's default all-null
        // start is reported only when enumerateAllMissing is set.
        Integer[] combination = new Integer[counts.length];
        if (!options.getEnumerateMissing()) {
            for (int i = 0; i < combination.length; i++) {
                combination[i] = 0;
            }
        } else {
            if (options.getEnumerateAllMissing()) {
                combinationAction.execute(combination);
            }
        }

        // For counts {2, 2} without missing values this yields [0,0], [0,1], [1,0], [1,1]. With
        // missing values it yields [null,0], [null,1], [0,null], [0,0], [0,1], [1,null], [1,0],
        // [1,1].
        while (true) {
            if (!options.getEnumerateMissing()) {
                combinationAction.execute(combination);
            }
            // Advance to the next value to be tested
            boolean fail = true;
            // Scans from the last position: the first one that is null or below its maximum is
            // advanced, and each maxed position passed over is reset to 0, or to null in missing
            // mode.
            for (int basePos = combination.length - 1; basePos >= 0; basePos--) {

                Integer baseT = combination[basePos];
                if (options.getEnumerateMissing() && baseT == null) {
                    combination[basePos] = 0;
                    fail = false;
                    break;
                }
                int baseValue = baseT.intValue();

                if (baseValue != counts[basePos] - 1) {
                    combination[basePos] = baseValue + 1;
                    fail = false;
                    break;
                }
                // When the first position is also at its maximum, every combination has been
                // produced, so fail stays true and enumeration ends.
                if (basePos == 0) {
                    break;
                }
                if (options.getEnumerateMissing()) {
                    combination[basePos] = null;
                } else {
                    combination[basePos] = 0;
                }
            }

            if (fail) {
                return;
            }
            // In missing mode the action runs after each advance, which is why the all-null start
            // needs its own call.
            if (options.getEnumerateMissing()) {
                combinationAction.execute(combination);
            }
        }
    }
}
