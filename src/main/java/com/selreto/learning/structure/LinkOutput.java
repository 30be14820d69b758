package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * A link that structural learning added.
 */
public interface LinkOutput
{
    /**
     * The newly added link.
     */
    Link getLink();
}
