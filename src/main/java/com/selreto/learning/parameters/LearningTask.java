package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Node;

/**
 * One distribution being learned, with what the E-step and the M-step need to know of it.
 */
final class LearningTask {

    public DistributionSpecification specification;
    public Node node;
    public int order;
    /**
     * The slot of the distribution in InitialStatistics, SufficientStatistics2 and
     * ParameterStatistics.
     */
    public int slot;
    /**
     * The variables of the distribution, all as heads: the layout of its statistics.
     */
    public Distribution shape;
    /**
     * The distribution as the node defines it, heads and tails.
     */
    public Distribution template;
    /**
     * The statistics of the observed data for this distribution.
     */
    public SufficientStatistics global;
}
