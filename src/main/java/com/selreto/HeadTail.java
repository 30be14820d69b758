package com.selreto;

/** Whether a variable is a head of a distribution, as A in P(A | B), or a tail that it is conditioned on, as B. */
public enum HeadTail {
    HEAD,
    TAIL
}
