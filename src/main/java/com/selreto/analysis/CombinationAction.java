/*
 * Callback that receives each combination of state indices; a null entry marks a missing value.
 */
package com.selreto.analysis;

public interface CombinationAction {
    void execute(Integer[] states);
}
