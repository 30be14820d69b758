package com.selreto.inference;

/// <summary>Represents information about the complexity of a query.</summary>
public final class TreeQueryOutput
{
    private Double treeWidth;

    /**
     * The constructor is package-private, so outputs are created only inside this package. A null
     * width means it was not requested.
     */
    TreeQueryOutput(Double treeWidth)
    {
        this.treeWidth = treeWidth;
    }

    /// <summary>Gets the tree width of the query, or null when it was not calculated.</summary>    
    public final Double getTreeWidth()
    {
        return this.treeWidth;
    }
}
