package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Link output.
 */
public final class SearchLinkOutput implements LinkOutput
{
    /**
     * Holds the one link that learning produced; only the package constructor sets it.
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
    SearchLinkOutput(Link link)
    {
        this.link = link;
    }
}
