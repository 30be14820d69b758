/*
 * Pairs a node with its variable contexts. The constructor also builds a parallel list that
 * repeats each context's variable and time but marks it HEAD.
 */
package com.selreto.learning.structure;

import com.selreto.HeadTail;
import com.selreto.Node;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.List;

final class NodeContexts
{
    private Node node;
    private List<VariableContext> contexts;
    private List<VariableContext> headContexts;
    
    public NodeContexts(Node node,List<VariableContext> contexts)
    {
        this.node = node;
        // The contexts list is kept as given, not copied, while headContexts is built from it now.
        // Later changes to the given list do not reach headContexts.
        this.contexts = contexts;
        
        this.headContexts = new ArrayList<VariableContext>();
        for (VariableContext context : this.contexts)
        {
            this.headContexts.add(new VariableContext(context.getVariable(),context.getTime(),HeadTail.HEAD));
        }
    }
    
    public final Node getNode() { return this.node; }
    public final List<VariableContext> getContexts() { return this.contexts; }
    public final List<VariableContext> getHeadContexts() { return this.headContexts; }
}
