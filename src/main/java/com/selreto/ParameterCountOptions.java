package com.selreto;

/** Represents the options the parameter counter uses. */
public final class ParameterCountOptions 
{
    /**
     * False by default, so null distributions still count toward the parameter total.
     */
    private boolean excludeNullDistributions = false;

    /**
     * Default false.  Set to true if you do not wish to include null distributions.
     */
    public final boolean getExcludeNullDistributions()
    {
        return this.excludeNullDistributions;
    }

    public final void setExcludeNullDistributions(boolean value)
    {
         this.excludeNullDistributions = value;
    }    
}
