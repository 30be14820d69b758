package com.selreto.analysis;

import com.selreto.data.DataPartitioning;

/** What cross validation does in each fold: learn, test, and combine each result over the folds. */
public interface CrossValidationActions {

    /** Learns a model from the data that the partitioning leaves in. */
    CrossValidationNetwork learn(DataPartitioning partitioning);

    /** Tests a learned model on the data of the partitioning, giving one result per metric. */
    CrossValidationTestResult[] test(DataPartitioning partitioning, CrossValidationNetwork network);

    /** Combines the results of one metric over all the folds. */
    CrossValidationScore combine(int metric, CrossValidationTestResult[] results);
}
