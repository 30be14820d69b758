package com.selreto.learning.structure;

final class StudentTDistribution {
    private double nu;

    /**
     * nu must be strictly positive.
     */
    public StudentTDistribution(double nu) {
        if (nu <= 0.0) {
            throw new IllegalArgumentException("nu");
        }
        this.nu = nu;
    }

    public final double cdf(double x) {
        if (Double.isNaN(x)) {
            throw new IllegalArgumentException("NaN detected");
        }

        // incompleteBeta gives the unnormalised integral, hence the division by B. E.g. x = 0
        // gives z = 0, a zero integral and a cdf of 0.5.
        double z = x * x;
        if (x < 0.0) {
            return .5 * SpecialFunctions.incompleteBeta(.5 * this.nu, .5, this.nu / (this.nu + z)) / SpecialFunctions.betaFunction(.5, .5 * this.nu);
        }
        return .5 * (1.0 + SpecialFunctions.incompleteBeta(.5, .5 * this.nu, z / (this.nu + z)) / SpecialFunctions.betaFunction(.5, .5 * this.nu));
    }

}
