package com.selreto.learning.parameters;

/**
 * Context associated with a distributer.
 */
public final class DistributerContext
{
	private String name;
	
    /**
     * Gets the name of the context.
     */
    public final String getName()
    {
        return name;
    }
    
    /**
     * Package-private, so only this package creates contexts; the name never changes.
     */
    DistributerContext(String name)
    {
        this.name = name;
    }
}
