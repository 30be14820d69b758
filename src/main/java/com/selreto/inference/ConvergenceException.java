package com.selreto.inference;

/** Thrown when an iterative algorithm does not converge. */
public class ConvergenceException extends RuntimeException {

    public ConvergenceException() {
        super("The algorithm did not converge.");
    }
}
