/*
 * Multiplies nats by a cached 1/ln 2, so ln 2 nats gives 1 bit.
 */
package com.selreto.learning.structure;

final class InformationUnits {
    private static final double inverseLog2 = 1.0 / Math.log(2);

    public static double natsToBits(double nats) {
        return nats * InformationUnits.inverseLog2;
    }
}
