package com.selreto.inference;

import com.selreto.Network;

/** Makes an inference engine and the options and output that go with it. */
public interface InferenceFactory {

    Inference createInferenceEngine(Network network);

    QueryOptions createQueryOptions();

    QueryOutput createQueryOutput();
}
