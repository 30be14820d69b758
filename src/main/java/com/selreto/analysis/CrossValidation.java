package com.selreto.analysis;

import java.util.List;

import com.selreto.data.DataPartitionMethod;
import com.selreto.data.DataPartitioning;

/** K-fold cross validation. */
public final class CrossValidation {

    private CrossValidation() {
    }

    /**
     * For each of partitionCount folds, learns on the data without the fold's partition and tests
     * on that partition; then combines each of the resultCount results over the folds.
     */
    public static CrossValidationScore[] kFold(int partitionCount, int resultCount, CrossValidationActions actions) {
        CrossValidationTestResult[][] results = new CrossValidationTestResult[resultCount][partitionCount];
        for (int fold = 0; fold < partitionCount; fold++) {
            CrossValidationNetwork network = actions.learn(new DataPartitioning(fold, DataPartitionMethod.EXCLUDE_PARTITION_DATA));
            CrossValidationTestResult[] foldResults = actions.test(new DataPartitioning(fold, DataPartitionMethod.INCLUDE_PARTITION_DATA), network);
            if (foldResults.length != resultCount) {
                throw new IllegalStateException(String.format("Expected %d test results but found %d.", resultCount, foldResults.length));
            }
            for (int i = 0; i < resultCount; i++) {
                results[i][fold] = foldResults[i];
            }
        }
        CrossValidationScore[] scores = new CrossValidationScore[resultCount];
        for (int i = 0; i < resultCount; i++) {
            scores[i] = actions.combine(i, results[i]);
        }
        return scores;
    }

    /** Combines test results; UNWEIGHTED_SUM adds their numeric values. */
    public static double combine(List<CrossValidationTestResult> results, CrossValidationCombineMethod method) {
        if (method != CrossValidationCombineMethod.UNWEIGHTED_SUM) {
            throw new UnsupportedOperationException(String.format("Combine method [%s] not supported.", method));
        }
        double sum = 0;
        for (CrossValidationTestResult result : results) {
            sum += result.numericValue();
        }
        return sum;
    }
}
