package com.selreto;

import java.math.BigInteger;

/** Hands out unique ids in increasing order. */
final class IdGenerator {

    private BigInteger last = BigInteger.ZERO;

    public synchronized BigInteger next() {
        last = last.add(BigInteger.ONE);
        return last;
    }
}
