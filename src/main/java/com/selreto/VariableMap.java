package com.selreto;

import java.util.List;

/** Maps the position of each listed variable to its position in a target collection. */
public final class VariableMap {

    private final int[] map;

    public VariableMap(VariableContextCollection target, List<VariableContext> contexts) {
        map = new int[contexts.size()];
        for (int i = 0; i < map.length; i++) {
            map[i] = find(target, contexts.get(i).getVariable(), contexts.get(i).getTime());
        }
    }

    /** Maps variables at the given times, or with no time when times is null. */
    public VariableMap(VariableContextCollection target, List<Variable> variables, List<Integer> times) {
        map = new int[variables.size()];
        for (int i = 0; i < map.length; i++) {
            map[i] = find(target, variables.get(i), times == null ? null : times.get(i));
        }
    }

    private static int find(VariableContextCollection target, Variable variable, Integer time) {
        int index = target.indexOf(variable, time);
        if (index < 0) {
            throw new IllegalArgumentException(String.format("Variable [%s] not found.", variable.getName()));
        }
        return index;
    }

    /** The position in the target of the i-th listed variable. */
    public int get(int i) {
        return map[i];
    }
}
