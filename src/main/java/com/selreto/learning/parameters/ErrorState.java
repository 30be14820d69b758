package com.selreto.learning.parameters;

/**
 * The lock that reader threads share, and the first error any of them met.
 */
final class ErrorState {

    private final Object lock = new Object();
    private Exception error;

    public Object getLock() {
        return lock;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
