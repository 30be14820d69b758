package com.selreto.learning.structure;

import java.util.List;

/**
 * Output of structural learning.
 */
public interface StructuralLearningOutput
{
    /**
     * The links that learning added.
     */
    List<LinkOutput> getLinkOutputs();
}
