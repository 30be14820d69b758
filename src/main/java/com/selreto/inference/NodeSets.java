/*
 * Bundles one sample's parent, child, ancestor, descendant and cluster index lists with a settable
 * index; EvidenceInference reads these lists to pick factors and scopes.
 */
package com.selreto.inference;

final class NodeSets {

    private int index;

    /**
     * Read by EvidenceInference to build the node-time indices marginalized out of a gaussian.
     */
    private IntList parentIndices;

    private IntList childIndices;

    private IntList ancestorIndices;

    private IntList descendantIndices;

    private IntList clusterIndices;

    /**
     * Lists are stored as given, not copied; index is not set here and stays 0 until setIndex.
     */
    NodeSets(IntList parentIndices, IntList childIndices, IntList ancestorIndices, IntList descendantIndices, IntList clusterIndices){
        this.parentIndices = parentIndices;
        this.childIndices = childIndices;
        this.ancestorIndices = ancestorIndices;
        this.descendantIndices = descendantIndices;
        this.clusterIndices = clusterIndices;
    }

    public final int getIndex(){
        return this.index;
    }

    public final void setIndex(int index){
        this.index = index;
    }

    public final IntList getParentIndices() { return parentIndices;}

    public final IntList getChildIndices(){
        return childIndices;
    }

    public final IntList getAncestorIndices(){
        return ancestorIndices;
    }
    public final IntList getDescendantIndices() { return descendantIndices;}

    public final IntList getClusterIndices(){
        return clusterIndices;
    }

}
