package com.selreto.inference;

/** Options of a query answered by sampling. */
public interface QuerySamplingOptions {

    Integer getSampleCount();

    void setSampleCount(Integer value);
}
