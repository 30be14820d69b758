package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Represents a collection of variables associated with a network node. */
public final class NodeVariableCollection extends AbstractList<Variable> 
{
    private List<Variable> variables;
    /**
     * Name lookup for get(String); kept in step with the list by add and remove.
     */
    private NameIndex<Variable> variablesByName = new NameIndex<Variable>();
    private Node node;

    NodeVariableCollection(Node node, List<Variable> variables)
    {
        // Set before any add() call, because add() reads the node's network, options and links.
        this.node = node;

        if (variables != null)
        {
            // Assigned before the loop because add(E) inserts at size() and goes through the full
            // add(int, Variable) checks.
            this.variables = new ArrayList<Variable>(variables.size());
            for (int i = 0; i < variables.size(); i++)
            {
                add(variables.get(i));
            }
        }
        else
        {
            this.variables = new ArrayList<Variable>();
        }
    }

    /** The node this collection belongs to. */
    public final Node getNode()
    {
        return this.node;
    }

    /**
     * Gets the number of variables contained in this node.
     * @return the number of variables contained in this node.
    */
    @Override
    public final int size()
    {
        return this.variables.size();
    }

    @Override
    public final int indexOf(Object item)
    {
        if (item == null)
            return -1;
        
        if (!(item instanceof Variable))
            return -1;
        
        Variable variable = (Variable)item;
        
        // make sure this is indeed our variable
        if (variable.getNode() != this.node)
            return -1;
        
        int count = this.variables.size();
        
        for (int i = 0; i < count; i++)
        {
            // Matches by reference, not equals, and only after confirming the variable belongs to
            // this node.
            if (this.variables.get(i) == variable)
                return i;
        }
        
        return -1;
    }    

    @Override
    public final boolean contains(Object item) 
    {
        if (item == null)
            return false;

        if (!(item instanceof Variable))
            return false;

        Variable variable = (Variable)item;

        // make sure this is indeed our variable
        if (variable.getNode() == this.node)
            return true;
        
        return false;
    }    

    /**
     * Inserts an item at the specified index in this collection.
     * @param index The zero-based index at which item should be inserted.
     * @param item The object to insert.
     */
    @Override
    public final void add(int index, Variable item)
    {
        if (item == null)
            throw new IllegalArgumentException("variables cannot be null");
        
        // Counts the network's variables including the one about to be inserted; e.g. 9 existing
        // gives 10 to the limit check.
        if (License.getIsExpress() && this.node.getNetwork() != null)
        {
            int count = this.node.getNetwork().getVariables().size();

            int countAfterInsert = count + 1;
            NetworkSerializer.checkExpressLimit(countAfterInsert, this.node.getNetwork().getIsInternal());
        }

        // A variable can belong to only one node; it must be removed from its old node first.
        if (item.getNode() != null)
            throw new IllegalArgumentException("variable already belongs to a node");
        
        // Noisy distributions accept discrete variables only.
        if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE && item.getValueType() != VariableValueType.DISCRETE)
            throw new UnsupportedOperationException("Noisy nodes can only contain discrete variables.");

        /*
         * Utility variables must be the only variable in a node.
         * If the node has a pre-existing utility variable then we cannot
         * add any additional variables, and if we are adding a utility variable
         * there may already exist one or more other variables.
         */
        boolean containsUtility = false;
        if (this.variables.size() == 1)
        {
            if (this.variables.get(0).getKind() == VariableKind.UTILITY)
            {
                containsUtility = true;
            }
        }
        if (item.getKind() == VariableKind.UTILITY && this.variables.size() > 0)
        {
            containsUtility = true;
        }

        if (containsUtility)
            throw new UnsupportedOperationException("Multiple variables in a node containing a utility variable is not supported.");
        
        // The name must be unique within this node and, when attached, within the whole network.
        this.variablesByName.validateName(item.getName());
        if (this.node.getNetwork() != null)
        {
            this.node.getNetwork().getVariables().checkNameAvailable(item.getName());
        }        
        
        // The first variable fixes the value type for all later ones.
        if (this.variables.size() > 0)
        {
            if (item.getValueType() != this.variables.get(0).getValueType())
                throw new UnsupportedOperationException("Nodes with mixed continuous and discrete variables not supported.");
        }
        
        if (item.getKind() == VariableKind.UTILITY)
        {
            // A utility variable is rejected if any parent node holds a continuous variable.
            for (Link incomingLink : this.node.getLinksIn())
            {
                Node parent = incomingLink.getFrom();

                for (Variable v : parent.getVariables())
                {
                    if (v.getValueType() == VariableValueType.CONTINUOUS)
                    {
                        throw new IllegalArgumentException("Utility variables cannot have continuous parents.");
                    }
                }
            }
        }
        
        // Continuous variables may not feed discrete children, and discrete variables may not have
        // continuous parents; both directions are checked here.
        if (item.getValueType() == VariableValueType.CONTINUOUS)
        {
            for (Link outgoingLink : this.node.getLinksOut())
            {
                Node child = outgoingLink.getTo();

                for (Variable v : child.getVariables())
                {
                    if (v.getValueType() == VariableValueType.DISCRETE)
                    {
                        throw new IllegalArgumentException("Nodes containing any continuous variables cannot have "
                                               +"child nodes containing any discrete variables.  "
                                		   +"Instead, the link can be reversed (if appropriate), or a latent discrete parent "
                                               +"added and linked to instead, or the continuous variable can be discretized.");
                    }
                }
            }
        }
        else if (item.getValueType() == VariableValueType.DISCRETE)
        {
            for (Link incomingLink : this.node.getLinksIn())
            {
                Node parent = incomingLink.getFrom();
                for (Variable v : parent.getVariables())
                {
                    if (v.getValueType() == VariableValueType.CONTINUOUS)
                    {
                        throw new IllegalArgumentException("Nodes containing any continuous variables cannot have "
                                               +"child nodes containing any discrete variables.  "
                                		   +"Instead, the link can be reversed (if appropriate), or a latent discrete parent "
                                               +"added and linked to instead, or the continuous variable can be discretized.");
                    }
                }
            }
        }
        
        // All validation comes first, so a rejected variable leaves the node, the name index and
        // the network unchanged.
        this.variables.add(index, item);
        item.setNode(this.node);

        this.variablesByName.add(item.getName(), item);
        if (this.node.getNetwork() != null)
        {
            // The new variable is already in the list, so index - 1 gives the variable just before
            // it, or null when inserted first.
            this.node.getNetwork().getVariables().insertVariable(
                item, 
                this.node, 
                index == 0 ? null : this.node.getVariables().get(index - 1));
        }
        
        // Any change to the variables invalidates the node's distributions.
        this.node.resetDistributions();
    }    

    /**
     * Removes all variables from this collection.
     */
    @Override
    public final void clear()
    {
        // Removes from the end so the indices still to be visited stay valid; each removal also
        // unregisters from the network.
        for (int i = this.variables.size() - 1; i >= 0; i--)
        {
            remove(i);
        }
    }    

    /**
     * Removes the first occurrence of a specific object from the collection.
     * @param item The object to remove from the collection.
     * @return True if item was successfully removed from the collection; false if item is null.
     * @throws IllegalArgumentException if item is not found in the collection.
     */
    public final boolean remove(Variable item)
    {
        if (item == null)
            return false;
        
        // Uses the reference match in indexOf, so an equal but different variable is not found and
        // throws.
        int index = indexOf(item);
        if (index < 0)
        {
            // not found
            throw new IllegalArgumentException("index");
        }
        
        remove(index);
        return true;
    }    

    /**
     * Removes the variable at the specified index from this collection (i.e. that variable will also be removed from the parent node).
     * @param index The zero-based index of the item to remove.
     */
    @Override
    public final Variable remove(int index)
    {
        Variable v = this.variables.get(index);
        this.variables.remove(index);
        // Detaches the variable so it can be added to another node afterwards.
        v.setNode(null);
        
        if (this.node.getNetwork() != null)
        {
            this.node.getNetwork().getVariables().removeVariable(v);
        }
        
        this.variablesByName.remove(v.getName());
        
        this.node.resetDistributions();
        
        return v;
    }

    final void registerName(String oldName)
    {
        // Only validates the name against this node's index; nothing is added.
        this.variablesByName.validateName(oldName);
    }

    final void renameVariable(Variable variable, String oldName, String newName)
    {
        this.variablesByName.rename(variable, oldName, newName);
    }

    /**
     * Gets the variable at the given index.
     * @param index The index.
     * @return The variable at the given index.
    */
    @Override
    public final Variable get(int index)
    {
        return this.variables.get(index);
    }

    /**
     * Setting a variable by index is not supported.
     * @param index The index.
     * @param value The value to assign to the given index.
    */
    @Override
    public final Variable set(int index, Variable value)
    {
        throw new UnsupportedOperationException();
    }

    public final Variable get(String name)
    {
        // Looks up by name through the index, not by scanning the list.
        return this.variablesByName.get(name);
    }
    
}
