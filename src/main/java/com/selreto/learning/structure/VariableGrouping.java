/*
 * Plain holder of a list of node contexts and a list of lists of node contexts.
 */
package com.selreto.learning.structure;

import java.util.List;

final class VariableGrouping {

    public List<NodeContexts> items;
    public List<List<NodeContexts>> itemGroups;

}
