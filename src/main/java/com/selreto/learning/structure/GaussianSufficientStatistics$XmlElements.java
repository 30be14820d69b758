/*
 * Element names for the XML form of Gaussian sufficient statistics, covering the root element, the
 * sorted variables, the variable context, and the mean and covariance entries.
 */
package com.selreto.learning.structure;

public final class GaussianSufficientStatistics$XmlElements
{
    public static final String GaussianStatistics = "GaussianStatistics";
    public static final String SortedVariables = "SortedVariables";
    public static final String VariableContext = "VariableContext";
    public static final String Mean = "Mean";
    public static final String MeanValue = "MeanValue";
    public static final String Covariance = "Covariance";
    public static final String CovarianceValue = "CovarianceValue";
}
