package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.VariableContext;

import java.util.List;

/*
Holds a distribution together with a list of variable contexts.
 */
final class DistributionContexts {
    /**
     * Both fields start null until the caller fills them in.
     */
    public Distribution distribution =null;
    public List<VariableContext> contexts =null;
}
