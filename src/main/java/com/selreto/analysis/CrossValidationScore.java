package com.selreto.analysis;

/** The result of one metric combined over the folds of cross validation. */
public interface CrossValidationScore {

    double getScore();
}
