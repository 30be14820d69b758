/*
 * Static numeric routines that build on one another. erf and erfc use regularized incomplete gamma
 * values with a = 0.5. logGamma uses a Stirling series above 16 and a Lanczos-style sum otherwise,
 * and the beta function and both gamma tails are built on logGamma. Iterative routines stop when
 * the running value no longer changes and throw IllegalStateException if that never happens within
 * their limit; out-of-domain arguments throw IllegalArgumentException.
 */
package com.selreto.learning.structure;

/**
 * incompleteBeta returns the incomplete integral without dividing by B(a, b); callers that want a
 * probability divide.
 */
final class SpecialFunctions {
    private static double[] stirlingCorrections = new double[]{1.0, 0.16666666666666666, -0.03333333333333333, 0.023809523809523808, -0.03333333333333333, 0.07575757575757576, -0.2531135531135531, 1.1666666666666667, -7.092156862745098};
    private static double sqrtPi = Math.sqrt(Math.PI);
    private static double[] lanczosCoefficients = new double[]{2.4857408913875355e-05, 1.0514237858172197, -3.4568709722201625, 4.512277094668948, -2.9828522532357664, 1.056397115771267, -0.19542877319164587, 0.01709705434044412, -0.0005719261174043057, 4.633994733599057e-06, -2.7199490848860772e-09};

    /**
     * Uses odd symmetry: P(0.5, x²) gives the magnitude and x gives the sign, so erf(-1) is minus
     * erf(1).
     */
    public static double erf(double x) {
        if (x < 0.0)
            return -regularizedGammaHalf(0.5, x * x);
        else
            return regularizedGammaHalf(0.5, x * x);
    }

    /**
     * For x < 0, erfc(x) = 1 + erf(-x); for x >= 0, regularizedGammaQ returns the upper tail.
     */
    public static double erfc(double x) {
        // Example: erfc(0) reaches regularizedGammaQ(0.5, 0), where 0 < 1.5 selects 1 -
        // gammaSeries, and the series returns 0 for x = 0, so the result is 1.
        if (x < 0.0)
            return 1.0 + regularizedGammaHalf(0.5, x * x);
        else
            return regularizedGammaQ(0.5, x * x);
    }

    private static double logGamma(double x) {
        if (x <= 0.0) {
            throw new IllegalArgumentException("x");
        }

        if (x > 16.0) {
            return stirlingLogGamma(x);
        }
        else {
            return lanczosLogGamma(x);
        }
    }

    /**
     * Working in logs keeps large arguments from overflowing before the ratio is formed; e.g. a =
     * b = 1 gives roughly exp(0 + 0 - 0) = 1.
     */
    public static double betaFunction(double a, double b) {
        return Math.exp(logGamma(a) + logGamma(b) - logGamma(a + b));
    }

    /**
     * Both branches overwrite a with 0.5, so this always computes the a = 0.5 case; below 1.5 the
     * series gives the lower tail directly, otherwise the continued fraction's upper tail is
     * subtracted from 1.
     */
    private static double regularizedGammaHalf(double a, double x) {
        if (x < 0.0) {
            throw new IllegalArgumentException("x");
        }
        else if (x < 1.5) {
            a = .5;
            return gammaSeries(a, x);
        }
        else {
            a = .5;
            return 1.0 - gammaContinuedFraction(a, x);
        }
    }

    public static double regularizedGammaQ(double a, double x) {
        if (a <= 0.0) {
            throw new IllegalArgumentException("a");
        }

        if (x < 0.0) {
            throw new IllegalArgumentException("x");
        }

        // for large a, use normal approx. if x is close to a
        if (a > 128 && Math.abs(x - a) < a * .25) {
            // normalApproxBeta receives x as its second argument and puts the upper tail in
            // second; e.g. a = 200 and x = 180 differ by 20, which is under 50, so that case lands
            // here.
            ValuePair<Double, Double> output = new ValuePair<Double, Double>();
            normalApproxBeta(a, x, output);

            return output.second;
        }

        // The series gives the lower tail, hence 1 minus it, while the continued fraction gives
        // the upper tail directly; e.g. a = 0.5 and x = 3 exceeds a + 1, so it takes the fraction.
        if (x < a + 1.0) {
            return 1.0 - gammaSeries(a, x);
        }
        else {
            return gammaContinuedFraction(a, x);
        }
    }

    public static double incompleteBeta(double a, double b, double x) {

        final int MAX_ITERATION = 250;

        if (Double.isNaN(a) || Double.isNaN(b) || Double.isNaN(x)) {
            throw new IllegalArgumentException("NaN detected");
        }
        else if (a < 0.0) {
            throw new IllegalArgumentException("a");
        }
        else if (b < 0.0) {
            throw new IllegalArgumentException("b");
        }
        else if (x < 0.0 || x > 1.0) {
            throw new IllegalArgumentException("x");
        }
        else if (x == 0.0) {
            return 0.0;
        }
        else if (x > (a + 1.0) / (a + b + 2.0)) {
            // Reflection swaps the parameters and uses 1 - x, which always falls below the swapped
            // threshold, so recursion goes only one level deep; e.g. x = 1 with a = b = 1 exceeds
            // 0.5 and returns B(1, 1) - 0.
            return betaFunction(a, b) - incompleteBeta(b, a, 1.0 - x);
        }

        // continued fraction evaluated by accumulating successive differences
        double d = 1.0;
        double delta = 1.0;
        double h = 1.0;

        double numerator;
        double intermediateResult = Double.NaN;
        // Each pass builds the next coefficient, using one formula for odd i and another for even
        // i with m = i / 2. It updates d, scales the previous increment delta by d - 1 and adds it
        // to h; the loop ends once h stops changing.
        for (int i = 1; i < MAX_ITERATION; i++) {
            intermediateResult = h;
            int m = i / 2;
            if (i % 2 == 0) {
                numerator = x * m * (b - m) / ((a + i - 1.0) * (a + i));
            }
            else {
                numerator = -x * (a + m) * (a + b + m) / ((a + i - 1.0) * (a + i));
            }

            d = 1.0 / (1.0 + numerator * d);
            delta = (d * 1.0 - 1.0) * delta;
            h += delta;

            if (h == intermediateResult) {
                return (Math.pow(x, a) * Math.pow(1.0 - x, b)) / a * h;
            }
        }

        // After 249 passes with no exact repeat, a final change under 1E-6 is still accepted; the
        // converged fraction is then scaled by x^a (1 - x)^b / a.
        if (Math.abs(h - intermediateResult) < 1E-6) {
            return (Math.pow(x, a) * Math.pow(1.0 - x, b)) / a * h;
        }

        throw new IllegalStateException(String.format("Failed to converge with values [%f], [%f] and [%f], (%f,%f)", a, b, x, h, intermediateResult));
    }

    /**
     * Starts from (x - 0.5) ln x - x + ln(2π)/2 and adds stirlingCorrections[n] / (2n (2n - 1)
     * x^(2n - 1)) for n = 1 to 8, with exponent multiplied by x² at each step; it throws if all
     * eight terms still change the sum.
     */
    private static double stirlingLogGamma(double x) {
        double temp = (x - .5) * Math.log(x) - x + Math.log(2.0 * Math.PI) / 2.0;

        double term = temp;
        double xx = x * x;

        double exponent = x;

        int n = 1;

        double prevTerm = Double.NaN;
        while (n < stirlingCorrections.length) {
            prevTerm = term;
            temp = stirlingCorrections[n] / (2 * n) / (2 * n - 1) / exponent;
            term += temp;

            if (term == prevTerm) {
                return term;
            }

            exponent *= xx;
            n++;
        }

        throw new IllegalStateException(String.format("Failed to converge with value [%f]", x));
    }

    /**
     * Adds coefficient[n]/(x + n) for n = 1 to 10 to coefficient[0], scales the total by 2/√π and
     * 1/x, then adds its log to the shifted power term.
     */
    private static double lanczosLogGamma(double x) {
        double temp = lanczosCoefficients[0];
        for (int n = 1; n < lanczosCoefficients.length; n++) {
            temp += lanczosCoefficients[n] / (x + n);
        }

        temp = (2.0 / sqrtPi) * temp / x;
        double shifted = x + .5;
        return (shifted * Math.log(shifted + 10.900511) - x) + Math.log(temp);
    }

    /**
     * Sums the lower-tail series: the first term is exp(a ln x - x - lnΓ(a + 1)), and each next
     * term is the previous one times x/(a + k) for k = 1, 2, …; x = 0 returns 0 before ln 0 is
     * ever taken.
     */
    private static double gammaSeries(double a, double x) {
        final int MAX_ITERATION = 250;

        if (x == 0.0) {
            return 0.0;
        }

        double v = a;
        double temp = Math.exp(a * Math.log(x) - x - logGamma(a + 1.0));

        double total = temp;
        double prevTotal;
        for (int i = 0; i < MAX_ITERATION; i++) {
            v = v + 1.0;
            temp = temp * (x / v);
            prevTotal = total;
            total = total + temp;
            if (total == prevTotal) {
                return total;
            }
        }

        throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]", a, x));
    }

    /**
     * Returns the upper tail from a continued fraction whose b starts at x - a + 1 and grows by 2,
     * with coefficient -i(i - a), scaled by exp(a ln x - x - lnΓ(a)). An x that
     * IndependenceComputer.isNegligible accepts returns 0 without iterating.
     */
    private static double gammaContinuedFraction(double a, double x) {
        final int MAX_ITERATION = 250;

        if (IndependenceComputer.isNegligible(x)) {
            return 0.0;
        }

        double b = x - a + 1.0;
        double d = 1.0 / b;
        double delta = 1.0 / b;
        double h = delta + 0.0;

        double prevTotal;
        for (int i = 1; i < MAX_ITERATION; i++) {
            prevTotal = h;
            double an = -i * (i - a);
            b = b + 2.0;
            d = 1.0 / (b + an * d);
            delta = (b * d - 1.0) * delta;

            h += delta;
            if (h == prevTotal) {
                return Math.exp(a * Math.log(x) - x - logGamma(a)) * h;
            }
        }

        throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]", a, x));
    }

    private static final double[][] bernoulliTerms = new double[][]{
            {-0.3333333333333333, 0.08333333333333333, -0.000925925925925926, -0.0014660493827160495, 5.5114638447971785e-06, 3.453850676072898e-05, 3.061924358220655e-08, -8.458566039584558e-07, -1.8106076276515234e-09, 2.103630892251965e-08, 3.8487183763246863e-11}
            , {-0.001851851851851852, -0.003472222222222222, 0.0020667989417989417, -0.0002048427395649618, -8.175338036449148e-05, 1.4486729619831471e-05, 2.8694651438778667e-06, -6.821392899052487e-07, -9.34807586404482e-08}
            , {0.004133597883597883, -0.0026813271604938273, 0.0003247170781893004, 0.00018472972393689986, -5.1992268146139034e-05, -6.493721704519887e-06, 3.6652525156593945e-06, 1.0119025531253683e-07}
            , {0.0006494341563786008, 0.00022947209362139917, -0.00043094414545835586, 0.00011769835875390359, 1.9993071422683905e-05, -1.3762850319744128e-05}
            , {-0.0008618882909167117, 0.0007840392217200666, -0.00016839927668317907, -7.937580475561255e-05, 4.366420180311012e-05}
            , {-0.00033679855336635813, -6.972813758365857e-05, 0.0002656539682319961, -0.00010883748970723258}
            , {0.0005313079364639922, -0.0005921664373536939}
            , {0.00034436760689237765, 5.171790908260592e-05}
    };

    /**
     * The second argument is regularizedGammaQ's x; output.first receives the lower tail and
     * output.second the upper tail.
     */
    private static void normalApproxBeta(double a, double b, ValuePair<Double, Double> output) {
        double xLessThanAMean = 0.0;
        double xGreaterThanAMean = 0.0;
        try {

            double Z = Math.log(b / a);
            double logZ = 1.0;
            double nu = 1.0; // starting with n=3

            double nu_next = Double.NaN;


            // Builds nu = 1 + Z/3 + Z²/12 + …, where each increment is the previous one times Z/n,
            // and stops when nu no longer changes; when x equals a, Z = 0 ends the loop at n = 3
            // with nu = 1.
            int n = 3;
            while (true) {
                if (n > 250) {
                    throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]", a, b));
                }

                nu_next = nu;
                logZ *= Z / n;
                nu += logZ;
                if (nu == nu_next) {
                    break;
                }
                n++;
            }


            double phi = Z * Math.sqrt(a * nu / 2.0);

            double temp;
            // Taking erfc on the non-negative side computes the smaller tail directly and the
            // other as its complement; at phi = 0 both tails are 0.5.
            if (phi > 0) {
                xGreaterThanAMean = erfc(phi);
                xGreaterThanAMean /= 2.0;
                xLessThanAMean = 1.0 - xGreaterThanAMean;
            }
            else {
                xLessThanAMean = erfc(-phi);
                xLessThanAMean /= 2.0;
                xGreaterThanAMean = 1.0 - xLessThanAMean;
            }

            // The correction, scaled by exp(-phi²)/√(2πa), moves the same amount from the lower
            // tail to the upper tail; with Z = 0 only the first entry of each row contributes.
            double factor = Math.exp(-phi * phi) / Math.sqrt(a * 2 * Math.PI);

            double correction = 0.0;
            double factor2 = 1.0;
            double temp2 = 0;
            for (int i = 0; i < bernoulliTerms.length; i++) {
                temp = 0.0;
                temp2 = 1.0;
                for (int j = 0; j < bernoulliTerms[i].length; j++) {
                    temp += bernoulliTerms[i][j] * temp2;
                    temp2 *= Z;
                }
                correction += temp / factor2;
                factor2 *= a;
            }

            xGreaterThanAMean += factor * correction;
            xLessThanAMean -= factor * correction;
        }
        finally {
            // The tails are written even when the loop throws, leaving 0.0 in both, and the
            // exception still propagates.
            output.first = xLessThanAMean;
            output.second = xGreaterThanAMean;
        }
    }
}
