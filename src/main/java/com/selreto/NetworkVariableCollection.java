package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection of variables for a Network.
 *
 * Generally not instantiated directly by the developer, but accessed through a Network object.
 *
 * Listeners are notified before and after a change.
 */
public final class NetworkVariableCollection extends AbstractList<Variable> {

    private Network network;
    /**
     * Variables are stored node by node in node order. Each variable's stored index equals its
     * position, and every insert or remove renumbers the entries after the change.
     */
    private List<Variable> variables = new ArrayList<Variable>();

    // Lookup of variables by name
    private NamedItemMap<Variable> variablesByName = new NamedItemMap<Variable>();

    NetworkVariableCollection(Network network) {
        this.network = network;
    }

    /**
     * Returns the {@link Network} that this collection belongs to.
     *
     * @return The {@link Network}.
     */
    public final Network getNetwork() {
        return this.network;
    }

    /**
     * Returns the number of Variables in the collection.
     *
     * @return The count.
     */
    @Override
    public final int size() {
        return this.variables.size();
    }

    /**
     * Returns True if the variable appears in the collection.
     *
     * @param variable The variable for which to search.
     * @return True if the specified variable appears in the collection.
     */
    @Override
    public final boolean contains(Object variable) {
        if (!(variable instanceof Variable)) {
            return false;
        }
        Variable x;
        if ((x = ((Variable) variable)) == null) {
            return false;
        }
        if (indexOf(x) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the specified variable if it is in the collection, otherwise -1.
     *
     * @param obj The {@link Variable} to search for.
     * @return The index if the variable was found, otherwise -1.
     */
    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Variable)) {
            return -1;
        }
        Variable v;
        if ((v = ((Variable) obj)) == null) {
            return -1;
        }

        // a variable may only have a index if
        // it belongs to a network
        Node node;
        // The stored index is trusted only when the variable's node belongs to this network.
        if ((node = v.getNode()) == null) {
            return -1;
        }
        Network n;
        if ((n = node.getNetwork()) == null) {
            return -1;
        }

        if (n != this.network) {
            return -1;
        }
        return v.getIndex();
    }

    private void notifyBeforeChange(int index, Variable newValue, Variable oldValue, CollectionAction action) {
        this.network.notifyCollectionChanged(index, newValue, oldValue, action, false);
    }

    private void notifyAfterChange(int index, Variable newValue, Variable oldValue, CollectionAction action) {
        this.network.notifyCollectionChanged(index, newValue, oldValue, action, true);
    }

    final void removeVariable(Variable variable) {

        // Care must be taken to ensure the index of all the variables are updated
        // when they are inserted/removed.

        int index = variable.getIndex();

        // notify listeners before the change
        notifyBeforeChange(index, null, variable, CollectionAction.REMOVE);

        // don't tidy up any indexes, links, collections here.
        // Instead just remove from list.
        // It's up to the caller to remove from their arrays, listeners, etc.
        variables.remove(index);
        // The name entry is removed along with the list entry, so lookups never return a removed
        // variable.
        variablesByName.remove(variable.getName());
        variable.setIndex(-1);

        // Fix up all the indexes.
        for (int i = index; i < variables.size(); i++) {
            Variable v2 = variables.get(i);
            v2.setIndex(i);
        }

        // notify any listeners what we did
        notifyAfterChange(index, null, variable, CollectionAction.REMOVE);

    }

    final void checkNameAvailable(String newName) {

        variablesByName.checkAvailable(newName);

    }

    final void renameVariable(
            final Variable variable, final String newName, final String oldName) {

        variablesByName.rename(variable, newName, oldName);
    }

    final void insertVariable(
            final Variable variable, final Node node, final Variable afterVariable) {

        checkNameAvailable(variable.getName());

        // If no preceding node has variables, index stays 0. The node's own existing variables are
        // not considered, so the new variable lands ahead of them.
        int index = 0;
        if (afterVariable == null) {
            // insert after the last variable of the nearest preceding node that has variables

            for (int i = node.getIndex() - 1; i >= 0; i--) {
                Node v = this.network.getNodes().get(i);
                if (v.getVariables().size() != 0) {
                    index = v.getVariables().get(v.getVariables().size() - 1).getIndex() + 1;
                    break;
                }
            }
        } else {
            // The variable is placed directly after the anchor; an anchor at index 4 puts it at 5.
            index = afterVariable.getIndex() + 1;
        }

        notifyBeforeChange(index, variable, null, CollectionAction.INSERT);

        this.variables.add(index, variable);
        this.variablesByName.put(variable.getName(), variable);
        variable.setIndex(index);

        // Fix up all the indexes.
        for (int i = index + 1; i < this.variables.size(); i++) {
            Variable v = this.variables.get(i);
            v.setIndex(i);
        }

        notifyAfterChange(index, variable, null, CollectionAction.INSERT);

    }

    final void insertNodeVariables(final Node node) {
        // node is a node already belonging to the network, and its index
        // is already set

        if (node.getIndex() == -1) {
            // Placement scans the nodes before this one by their index, so the node's index must
            // already be set.
            throw new IllegalStateException("Can only be called when the node indexes have been updated");
        }

        NodeVariableCollection vars = node.getVariables();

        // check for name clashes
        for (int i = 0; i < vars.size(); i++) {
            // All names are checked before the first insert, so a clash leaves the list unchanged.
            Variable variable = vars.get(i);
            checkNameAvailable(variable.getName());
        }

        int index = 0;

        // start at the row above this node to find index
        for (int i = node.getIndex() - 1; i >= 0; i--) {
            Node v = this.network.getNodes().get(i);
            // The scan starts strictly before the node, so meeting it means the node list and the
            // node's stored index disagree.
            if (v == node) {
                throw new IllegalStateException();
            }
            if (v.getVariables().size() != 0) {
                index = v.getVariables().get(v.getVariables().size() - 1).getIndex() + 1;
                break;
            }
        }

        // The node's variables take consecutive positions in their own order, each with its own
        // pair of notifications. If the previous node's last variable is at 4 and this node has 3,
        // they take 5, 6 and 7, and later entries are renumbered from 8.
        for (Variable variable : vars) {
            notifyBeforeChange(index, variable, null, CollectionAction.INSERT);
            variables.add(index, variable);
            variablesByName.put(variable.getName(), variable);
            variable.setIndex(index);
            notifyAfterChange(index, variable, null, CollectionAction.INSERT);
            index++;
        }

        // bump indexes of subsequent variables

        for (int i = index; i < this.variables.size(); i++) {
            Variable v = this.variables.get(i);
            v.setIndex(i);
        }

    }

    final void removeNodeVariables(final Node node) {

        NodeVariableCollection vars = node.getVariables();

        // nothing to do
        int count = vars.size();
        if (count == 0) {
            return;
        }

        // assume we are the only node with variables starting from there
        int startInsertIndex = node.getVariables().get(0).getIndex();

        // Remove node variables from highest to lowest.
        for (int i = count - 1; i >= 0; i--) {
            Variable variable = vars.get(i);

            // Removing the highest index first keeps the stored indexes of the node's remaining
            // variables correct, because only later entries shift and renumbering waits until the
            // end.
            int index = variable.getIndex();
            notifyBeforeChange(index, null, variable, CollectionAction.REMOVE);
            variables.remove(index);
            variablesByName.remove(variable.getName());
            variable.setIndex(-1);
            notifyAfterChange(index, null, variable, CollectionAction.REMOVE);

        }

        // bump indexes of subsequent variables

        for (int i = startInsertIndex; i < this.variables.size(); i++) {
            // With the node's variables at 5, 6 and 7 in a list of 10, the former 8 and 9 become 5
            // and 6.
            Variable v = this.variables.get(i);
            v.setIndex(i);
        }

    }

    /**
     * Return the named variable.
     *
     * @param name The required variable name.
     * @return The variable, or null if not found.
     */
    public final Variable get(final String name) {
        return this.variablesByName.get(name);
    }

    /**
     * Return the named variable.
     *
     * @param name            The required variable name.
     * @param throwIfNotFound If true, throws an error if the variable is not found.
     * @return The variable, or null if not found and throwIfNotFound is false.
     */
    public final Variable get(final String name, final boolean throwIfNotFound) {
        Variable v = this.variablesByName.get(name);
        if (throwIfNotFound && v == null) {
            throw new IllegalArgumentException(String.format("Variable [%s] not found", name));
        }
        return v;
    }

    /**
     * Returns the {@link Variable} at a specified zero based index.
     *
     * @param index The zero based node index.
     * @return The variable at the specified index.
     */
    public final Variable get(final int index) {
        return this.variables.get(index);
    }

    /**
     * <b>Not supported.</b>
     */
    @Override
    public final Variable set(final int index, final Variable value) {
        // Variables enter only through the insert methods, which derive each position from node
        // order.
        throw new UnsupportedOperationException();
    }

}
