package com.selreto.analysis;

/** How the results of the folds are combined: UNWEIGHTED_SUM adds their numeric values. */
public enum CrossValidationCombineMethod {
    UNWEIGHTED_SUM
}
