/*
 * Collects the variables that belong to one network node and fixes their common value type from
 * the first variable added. The variables view is read-only but backed by the growing list, so it
 * shows later additions. The edge list is created once per group and holds a back reference to it.
 */
package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NodeGroup2 { 

    private Node node;

    private VariableValueType valueType;

    private EdgeList delegate;

    private List<Variable> variableList = new ArrayList<Variable>();

    // derived
    private List<Variable> variables;

    public NodeGroup2(Node node)
    {
        super();
        
        this.node = node;

        this.delegate = new EdgeList(this);

        this.variables = Collections.unmodifiableList(this.variableList);
    }

    public final Node getNode()
    {
        return this.node;
    }

    public final void addVariable(Variable v)
    {
        // The variable is appended before the type check, so a mismatching variable is already in
        // the list when IllegalStateException is thrown.
        this.variableList.add(v);

        // all variables in a group must share the same value type
        if (this.valueType != null)
        {
            if (v.getValueType() != this.valueType)
            {
                throw new IllegalStateException();
            }
        }
        else
        {
            this.valueType = v.getValueType();
        }
    }

    public final VariableValueType getValueType()
    {
        return this.valueType;
    }

    public final EdgeList getDelegate()
    {
        return this.delegate;
    }

    public final List<Variable> getVariables()
    {
        return this.variables;
    }

    @Override
    public final String toString()
    {
        return this.node.getName();
    }
}
