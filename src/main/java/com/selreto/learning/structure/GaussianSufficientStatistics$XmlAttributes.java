/*
 * Attribute names used in the XML form of Gaussian sufficient statistics, one string constant for
 * each attribute.
 */
package com.selreto.learning.structure;

public final class GaussianSufficientStatistics$XmlAttributes
{
    public static final String Support = "support";
    public static final String Variable = "variable";
    public static final String Time = "time";
    public static final String H = "h";
    public static final String H1 = "h1";
    public static final String H2 = "h2";
    public static final String Value = "value";
}
