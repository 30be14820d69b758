package com.selreto.learning.structure;

import com.selreto.Link;

public final class HierarchicalLinkOutput implements LinkOutput
{
    /**
     * Holds one added link; only the package constructor sets it.
     */
    private Link link;
    /**
     * The newly added link.
     */
    @Override
    public final Link getLink()
    {
        return link;
    }

    /**
     * Not intended to be constructed outside of this library.
     */
    HierarchicalLinkOutput(Link link)
    {
        this.link = link;
    }
}
