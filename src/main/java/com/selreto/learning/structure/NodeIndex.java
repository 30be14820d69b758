/*
 * Splits a variable list into one node group per distinct node, in order of each node's first
 * appearance, with variables kept in input order; e.g. a(N), b(M), c(N) gives [N: a, c] and [M:
 * b]. The pending edge list starts empty.
 */
package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NodeIndex {
            
    public NodeGroupList groups = new NodeGroupList();
    public List<Edge> pending = new ArrayList<Edge>();

    public NodeIndex(List<Variable> variables)
    {
        Map<Node, NodeGroup2> byNode = new HashMap<Node, NodeGroup2>(variables.size());
        for (int i = 0; i < variables.size(); i++)
        {
            Variable v = variables.get(i);
            Node n = v.getNode();
            NodeGroup2 group = byNode.get(n);
            if (group == null)
            {
                group = new NodeGroup2(n);
                groups.add(group);
                byNode.put(n, group);
            }
            group.addVariable(v);
        }
    }
}
