package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * A link that PC learning added, with the p-value of its independence test.
 */
public final class PCLinkOutput implements LinkOutput
{
    private Link link;
    private Double pValue;

    /**
     * The newly added link.
     */
    @Override
    public final Link getLink()
    {
        return link;
    }

    /**
     * The smallest p-value of the unconditional independence tests between the variables of the
     * link's two nodes, or null when no such test was recorded.
     */
    public final Double getPValue()
    {
        return pValue;
    }

    /**
     * Not intended to be constructed outside of this library.
     */
    PCLinkOutput(Link link, Double pValue)
    {
        this.link = link;
        this.pValue = pValue;
    }
}
