package com.selreto.inference;

/** The output of a {@link LikelihoodSamplingInference} query. */
public final class LikelihoodSamplingQueryOutput extends QueryOutput {

    private Integer seed;

    /** The seed the sampler used, so that the query can be repeated. */
    public Integer getSeed() {
        return seed;
    }

    public void setSeed(Integer value) {
        seed = value;
    }
}
