package com.selreto.inference;

/** The output of a {@link VariableEliminationInference} query. */
public final class VariableEliminationQueryOutput extends QueryOutput {
}
