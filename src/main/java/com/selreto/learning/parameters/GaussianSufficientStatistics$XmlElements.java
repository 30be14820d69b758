/*
 * String constants that name the XML elements for Gaussian sufficient statistics. Each constant's
 * value matches its field name exactly; for example, Mean holds "Mean".
 */
package com.selreto.learning.parameters;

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
