package com.selreto.analysis;

/** Receives the result of each subset of evidence in impact analysis. */
public interface ImpactAction {

    void execute(ImpactOutputItem item);
}
