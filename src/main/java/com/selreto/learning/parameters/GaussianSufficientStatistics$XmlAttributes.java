/*
 * String constants that name the XML attributes for Gaussian sufficient statistics, grouped into
 * general, correlated, vector, trend and scalar sections. Each constant is a short lowercase word.
 */
package com.selreto.learning.parameters;

public final class GaussianSufficientStatistics$XmlAttributes
    {
        // general
        public static final String Support = "support";

        // correlated statistics
        public static final String Variable = "variable";

        // vector statistics
        public static final String Time = "time";

        // trend statistics
        public static final String H = "h";
        public static final String H1 = "h1";
        public static final String H2 = "h2";

        // scalar statistics
        public static final String Value = "value";
    }
