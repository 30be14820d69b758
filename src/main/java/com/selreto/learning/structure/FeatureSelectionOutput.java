package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

/**
 * The output of the Feature Selection algorithm.
 */
public final class FeatureSelectionOutput
{
    /**
     * Read-only view with one test per candidate, in the order the candidates were built.
     */
    private List<FeatureSelectionTest> tests;
    /**
     * The test results.
     */
    public final List<FeatureSelectionTest> getTests() {
        return tests;
    }

    /**
     * Construct the class.
     */
    /* package */FeatureSelectionOutput(List<FeatureSelectionTest> tests)
    {
        // wrap and make readonly - we keep reference, so don't allow changes

        this.tests = Collections.unmodifiableList(tests);

    }
}
