package com.selreto;

/** Defines options used by {@link Network#validate validate}. */
public final class ValidationOptions
{
	/**
	 * This defaults to false.
	 */
	private boolean allowNullDistributions;


	/**
	 * Equality depends only on allowNullDistributions, and hashCode is derived from the same field
	 * so the two stay consistent.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if (!(obj instanceof ValidationOptions))
		{
			return false;
		}
		final ValidationOptions other = (ValidationOptions)obj;
		if(this.allowNullDistributions != other.allowNullDistributions)
		{
			return false;
		}
		return true;
	}


	@Override
	public final int hashCode()
	{
		return Boolean.valueOf(allowNullDistributions).hashCode();
	}


	/** If true, allows distributions of nodes in the parent network to be null. If the value is false, an exception
	 * will be thrown when the network is validated.
	 * @return The allow null distributions option. The default value is false.
	 */
	public final boolean getAllowNullDistributions()
	{
		return this.allowNullDistributions;
	}

	
	/** If true, allows distributions of nodes in the parent network to be null. If the value is false, an exception
	 * will be thrown when the network is validated.
	 * @param value The allow null distributions option. The default value is false.
	 */
	public final void setAllowNullDistributions(boolean value)
	{
		this.allowNullDistributions = value;
	}
}
