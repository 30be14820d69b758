package com.selreto.analysis;

/** Options of impact analysis. */
public final class ImpactOptions {

    private ImpactSubsetMethod subsetMethod = ImpactSubsetMethod.INCLUDE;

    /** How subsets of evidence variables are read. The default is INCLUDE. */
    public ImpactSubsetMethod getSubsetMethod() {
        return subsetMethod;
    }

    public void setSubsetMethod(ImpactSubsetMethod value) {
        subsetMethod = value;
    }
}
