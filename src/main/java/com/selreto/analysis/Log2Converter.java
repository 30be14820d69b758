/*
 * Converts a natural-log quantity into base 2 by multiplying it by 1/ln 2.
 */
package com.selreto.analysis;

final class Log2Converter {
    private static final double INV_LN2 = 1.0 / Math.log(2.0);

    public static double toLog2(double x) {
        return x * INV_LN2;
    }
}
