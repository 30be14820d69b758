/*
 * Holds a positive weight in either linear or log form, with one of the two boxed fields non-null
 * and the other computed on demand by exp or log. Each setter clears the opposite field. Equality
 * and hashing compare the fields as stored, not the derived values.
 */
package com.selreto.inference;

final class Weight
{
	@Override
	public final boolean equals(Object obj)
	{
		if (!(obj instanceof Weight))
		{
			return false;
		}

		Weight w = (Weight)obj;

		return Weight.nullSafeEquals(weight, w.weight) && Weight.nullSafeEquals(logWeight, w.logWeight);
	}

	private static boolean nullSafeEquals(Double a, Double b)
	{
		if (a != null)
		{
			return a.equals(b);
		}
		else if (b != null)
		{
			// Reached only when a is null and b is not, so this returns false.
			return b.equals(a);
		}
		else
		{
			return true;
		}
	}

	@Override
	public final int hashCode()
	{
		return (weight == null ? 0 : weight.hashCode()) + (logWeight == null ? 0 : logWeight.hashCode());
	}

	private Double weight;

	public final double getWeight()
	{
		if (weight != null)
		{
			return weight;
		}
		else
		{
			return Math.exp(logWeight);
		}
	}

	public final void setWeight(double value)
	{
		// Zero and negative values are rejected here, which keeps getLogWeight from taking
		// Math.log of them.
		if (value <= 0)
		{
			throw new IllegalArgumentException("Value: Weight must be positive.");
		}
		// When weight already holds this value, logWeight is already null, so skipping the
		// assignment changes nothing.
		if (weight == null || weight != value)
		{
			// changed
			weight = value;
			logWeight = null;
		}
	}

	private Double logWeight;

	public final double getLogWeight()
	{
		if (logWeight != null)
		{
			return logWeight;
		}
		else
		{
			// Example: a weight of 1.0 gives a log weight of 0.0.
			return Math.log(weight);
		}
	}

	public final void setLogWeight(double value)
	{
		if (logWeight == null || logWeight != value)
		{
			// changed
			logWeight = value;
			weight = null;
		}
	}

	/**
	 * Routes through setWeight so the positive check applies and logWeight starts out null.
	 */
	public Weight(double weight)
	{
		setWeight(weight);
	}
}
