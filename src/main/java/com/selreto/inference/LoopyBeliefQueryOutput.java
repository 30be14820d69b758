package com.selreto.inference;

/** The output of a {@link LoopyBeliefInference} query. */
public final class LoopyBeliefQueryOutput extends QueryOutput {

    private int iterations;

    /** The number of sweeps of message passing that the query ran. */
    public int getIterations() {
        return iterations;
    }

    public void setIterations(int value) {
        iterations = value;
    }
}
