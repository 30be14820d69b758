package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

/**
 * Output from hierarchical structural learning.
 */
public final class HierarchicalStructuralLearningOutput implements StructuralLearningOutput
{
    /**
     * Read-only view of the caller's list; later changes to that list still show through it.
     */
    private List<LinkOutput> linkOutputs;

    /**
     * The link outputs.
     */
    @Override
    public final List<LinkOutput> getLinkOutputs()
    {
        return linkOutputs;
    }

    /* package */HierarchicalStructuralLearningOutput(List<? extends LinkOutput> linkOutputs)
    {
        // wrap and make readonly - we keep reference, so don't allow changes

        this.linkOutputs = Collections.unmodifiableList(linkOutputs);
    }
}
