package com.selreto;

/** The outcome of a Cholesky decomposition: whether it succeeded, and the factor. */
final class CholeskyResult<A, B> {

    public A ok;
    public B matrix;
}
