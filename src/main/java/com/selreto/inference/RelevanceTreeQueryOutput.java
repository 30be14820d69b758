package com.selreto.inference;

/** The output of a {@link RelevanceTreeInference} query. */
public final class RelevanceTreeQueryOutput extends QueryOutput {
}
