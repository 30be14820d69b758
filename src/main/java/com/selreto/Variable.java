package com.selreto;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Represents a random variable or decision or utility in a network.
 */
public final class Variable implements Cloneable, Comparable<Variable>
{
	/** Returns ordering information, such that this instance follows, precedes, or occurs in the same position in the sort order as another object. */
	@Override
	public final int compareTo(Variable other)
	{
		if(other == null)
		{
			throw new NullPointerException("other");
		}

		// Ordering is by the generated id, not by name.
		return id.compareTo(other.id);
	}

	
	/**
	 * The id is assigned in initialize, which every constructor and copy call, so each copy gets
	 * its own id.
	 */
	private BigInteger id;
	private static IdGenerator idGenerator = new IdGenerator();

	/**
	 * This is -1 until the variable is added to a node; copy resets it.
	 */
	private int index = -1;
	private String name;
	private String description;

	private Node node;

	private StateCollection states;
	private NameIndex<State> stateNames = new NameIndex<State>();

	private ValueCache valueCache = new ValueCache();


	private VariableValueType valueType = VariableValueType.DISCRETE;
	private VariableKind kind = VariableKind.PROBABILITY;
	private StateValueType stateValueType = StateValueType.NONE;

	private CustomPropertyCollection customProperties;

	/**
	 * Clearing valid forces the next validateStates call to rebuild the states array and the value
	 * map.
	 */
	final void clearCache()
	{
		valueCache.valid = null;
		valueCache.states = null;
		valueCache.valueMap = null;
	}


	/** Finds the state by a given value.
	 If the value type of a variable is {@link StateValueType#DOUBLE_INTERVAL DOUBLE_INTERVAL}, then a double should
	 * be supplied and the matching {@link Interval Interval} state is returned.
	 * @param value The value to search for.
	 * @return The state matching a given value.
	 *             If the StateValueType is {@link StateValueType#INTEGER INTEGER} and finds a state with the
	 * given integer value will be returned. Otherwise null is returned.
	 */

	public final State findStateByValue(Object value)
	{
		if (value == null)
		{
			return null;
		}

		// This rebuilds the cache if needed and throws InvalidNetworkException for inconsistent
		// state values.
		validateStates();

		final StateValueType stateValueType = getStateValueType();

		if (stateValueType == StateValueType.NONE)
		{
			throw new IllegalStateException(String.format("This method cannot be called when the variable state value type is [%s].", stateValueType));
		}

		State state;
		if (stateValueType == StateValueType.INTEGER)
		{
			if (!(value instanceof Integer))
			{
				throw new IllegalArgumentException(String.format("Value supplied should be an integer, for state value type [%s]", stateValueType));
			}
			final int code = (Integer) value;
			// The value map exists only for INTEGER and BOOLEAN types and is built by
			// validateStates.
			state= valueCache.valueMap.get(code);
			if(state == null)
			{
				return null;
			}
		}
		else if (stateValueType == StateValueType.BOOLEAN)
		{
			if (!(value instanceof Boolean))
			{
				throw new IllegalArgumentException(String.format("Value supplied should be an boolean, for state value type [%s]", stateValueType));
			}
			Boolean b = (Boolean)value;
			state = valueCache.valueMap.get(b);
			if(state == null)
			{
				return null;
			}
		}
		else if (stateValueType == StateValueType.DOUBLE_INTERVAL)
		{
			if (!(value instanceof Double))
			{
				throw new IllegalArgumentException(String.format("Value supplied should be a double, for state value type [%s]", stateValueType));
			}
			// validateStates has already checked that the interval states are ascending and
			// non-overlapping, which this binary search requires.
			final int index = findStateIndex(valueCache.states,value);
			if (index < 0)
			{
				// value not found
				return null;
			}
		
			state = valueCache.states[index];

		}
		else
		{
			throw new UnsupportedOperationException(String.format("State value type [%s] not supported", stateValueType));
		}

		return state;
	}

	/**
	 * This is a binary search. Each state value must be Comparable with the searched value's type.
	 * A miss returns ~insertionPoint, which is always negative; for example, a value belonging
	 * before index 2 gives -3.
	 */
	@SuppressWarnings("unchecked")
	private static <T> int findStateIndex(final State[] array,final T value)
	{
		int low = 0;
		int high = array.length - 1;
		while (low <= high)
		{
			// This avoids the int overflow that low + high could cause.
			int mid = low + ((high - low) >> 1);
			Comparable<T> midVal = (Comparable<T>) array[mid].getValue();
			int cmp = midVal.compareTo(value);
			if (cmp == 0)
			{
				// found
				return mid;
			}
			else if (cmp < 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid - 1;
			}
		}
		return ~low;
	}


	public Variable()
	{
		this.initialize(kind,valueType);
	}


	public Variable(String name)
	{
		valueType = VariableValueType.DISCRETE;
		this.initialize(kind,valueType);
		this.name = name;
	}



	/** Returns the {@link StateValueType}.
	 * 
	 * @return The StateValueType.
	 */
	public final StateValueType getStateValueType()
	{
		return this.stateValueType;
	}

	public final void setStateValueType(StateValueType value)
	{
		// Setting the same type returns early, so existing state values are kept.
		if (stateValueType == value)
		{
			return;
		}
		if (valueType == VariableValueType.CONTINUOUS && value != StateValueType.NONE)
		{
			throw new IllegalArgumentException(String.format("Continuous variables can only have %s = %s", StateValueType.class.getName(), StateValueType.NONE));
		}
		if (kind == VariableKind.UTILITY && value != StateValueType.NONE)
		{
			throw new IllegalArgumentException(String.format("Utility variables can only have %s = %s", StateValueType.class.getName(), StateValueType.NONE));
		}

		// Changing the type resets every state value to a default. With INTEGER, all states become
		// 0, so more than one state fails validation until distinct values are assigned.
		stateValueType = value;

		// assign all state values

		for (State state : states)
		{
			if (stateValueType == null)
			{
				throw new UnsupportedOperationException("State value type not recognized");
			}

			switch(stateValueType)
			{
				case NONE:
					state.setValue(null);
					break;

				case INTEGER:
					state.setValue(0);
					break;

				case BOOLEAN:
					// The state at index 1 becomes true and the others false. validateStates
					// requires exactly 2 states for BOOLEAN.
					state.setValue(state.getIndex() == 1);
					break;

				case DOUBLE_INTERVAL:
					Interval<Double> interval = new Interval<Double>();
					interval.setMinimum(0.0);
					interval.setMaximum(0.0);
					state.setValue(interval);
					break;

				default:
					throw new UnsupportedOperationException("State value type not recognized");
			}
		}

		clearCache();
	}



	final void validateStates()
	{
		// valid is a Boolean; null means the cache has not been built.
		if(valueCache.valid != null && valueCache.valid)
		{
			return;
		}

		final List<State> sourceStates = this.states;

		final StateValueType stateValueType = getStateValueType();

		final String variableName = getName();

		if(sourceStates == null)
		{
			throw new NullPointerException("states");
		}

		if(stateValueType == StateValueType.BOOLEAN && sourceStates.size() != 2)
		{
			throw new InvalidNetworkException("Variables with boolean state value type, must have exactly 2 states.");
		}

		final List<State> states = new ArrayList<State>();

		// Only INTEGER and BOOLEAN values are checked for duplicates. Intervals are checked for
		// order and overlap instead.
		final boolean checkValues = stateValueType != StateValueType.NONE && stateValueType != StateValueType.DOUBLE_INTERVAL;

		java.util.Set<Object> set = checkValues ? new HashSet<Object>() : null;

		for (final State state : sourceStates)
		{

			final Object value = state.getValue();

			if (stateValueType == StateValueType.NONE)
			{
				if (value != null)
				{
					throw new InvalidNetworkException("State value must be null, when state value type is [None].");
				}
			}
			else if (value == null)
			{
				throw new InvalidNetworkException(String.format("Value for state [%s] cannot be null, unless state value type is [None].", state.getName()));
			}

			// ensure value is correct
			if (stateValueType == StateValueType.DOUBLE_INTERVAL)
			{
				@SuppressWarnings("unchecked")
				Interval<Double> interval = (Interval<Double>) value;

				// Adjacent intervals may share an end point unless both ends are closed. [0,1)
				// followed by [1,2] passes, but [0,1] followed by [1,2] is rejected.
				if (states.size()  > 0)
				{
					@SuppressWarnings("unchecked")
					Interval<Double> previous = (Interval<Double>) states.get(states.size() - 1).getValue();

					// ensure new intervals are sorted and don't overlap

					if (previous.getMaximum() > interval.getMinimum())
					{
						throw new InvalidNetworkException(String.format("State value intervals for variable [%s] are not sorted or overlap.", variableName));

					}
					else if (previous.getMaximum().equals(interval.getMinimum()) && previous.getMaximumEndPoint() == IntervalEndPoint.CLOSED && interval.getMinimumEndPoint() == IntervalEndPoint.CLOSED)
					{
						// two closed end points
						throw new InvalidNetworkException(String.format("State value intervals for variable [%s] overlap due to two closed end points.", variableName));
					}
				}

			}
			else if (checkValues)
			{
				if (!set.add(value))
				{
					// not allowed duplicate values
					throw new InvalidNetworkException(String.format("Duplicate state value [%s] found for variable [%s].", value, variableName));
				}
			}

			states.add(state);
		}

		// The cache is written only after every state has passed, so a thrown exception leaves it
		// invalid.
		valueCache.states = states.toArray(new State[states.size()]);

		if (this.stateValueType != StateValueType.NONE && this.stateValueType != StateValueType.DOUBLE_INTERVAL)
		{
			valueCache.valueMap = new HashMap<Object,State>();

			for (State state : valueCache.states)
			{
				valueCache.valueMap.put(state.getValue(), state);
			}
		}

		valueCache.valid = true;

	}




	/** Creates a copy of this instance, including copies of its states and custom properties. The copy is not attached to a node.*/
	public final Variable copy()
	{
		final Variable copy;
		try
		{
			// The clone is shallow; the fields below are replaced so the copy shares no node,
			// index, caches or collections with this instance.
			copy = (Variable)this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// this should never happen
			throw new UnsupportedOperationException();
		}

		copy.index = -1;
		copy.node = null;

		copy.stateNames = new NameIndex<State>();
		
		copy.valueCache = new ValueCache();

		// This assigns a new id and fresh state and custom property collections. Continuous copies
		// get their single fixed state here, which is why only discrete states are copied below.
		copy.initialize(copy.kind,copy.valueType);

		// The copy must never share an id with the original.
		if(copy.id == null ? this.id == null : copy.id.equals(this.id))
		{
			throw new IllegalStateException();
		}

		if (copy.valueType == VariableValueType.DISCRETE)
		{
			final int stateCount = this.states.size();
			for (int i = 0; i < stateCount; i++)
			{
				final State s = this.states.get(i);
				final State statecopy = s.copy();
				copy.getStates().add(statecopy);
			}
		}

		for (final CustomProperty p : this.customProperties)
		{
			copy.customProperties.add(p.copy());
		}

		return copy;
	}
	
	

	public final CustomPropertyCollection getCustomProperties()
	{
		return customProperties;
	}



	private void initialize(VariableKind kind,VariableValueType valueType)
	{
		id = idGenerator.next();

		switch (valueType)
		{
			case DISCRETE:
				if (kind == VariableKind.UTILITY)
				{
					throw new UnsupportedOperationException("Continuous utility nodes not supported.");
				}
				this.states = new StateCollection(this,false);
				break;
			case CONTINUOUS:
				if (kind == VariableKind.DECISION)
				{
					throw new UnsupportedOperationException("Continuous decision nodes not supported.");
				}

				// A continuous variable always has exactly one state, named "Continuous".
				this.states = new StateCollection(this,true,new State("Continuous"));

				break;
			default:
				throw new IllegalArgumentException("Value type not supported.");
		}

		this.customProperties = new CustomPropertyCollection(this);
	}

	/** Constructs a continuous or utility variable.
	 * @param name The name of the variable.
	 * @param valueType <b>Continuous</b> or <b>Discrete</b>.
	 * @param kind The kind of variable.
	 */
	public Variable(String name,VariableValueType valueType,VariableKind kind)
	{
		this.name = name;
		this.valueType = valueType;
		this.kind = kind;
		this.initialize(this.kind,this.valueType);
	}

	/** Constructs a continuous variable.
	 * @param name The name of the continuous variable.
	 * @param valueType <b>Continuous</b> or <b>Discrete</b>.
	 */
	public Variable(String name,VariableValueType valueType)
	{
		this.name = name;
		this.valueType = valueType;
		this.initialize(this.kind,this.valueType);
	}




	/** Constructs a variable with auto-generated state names.
	 * @param name The name of the variable.
	 * @param states The number of states this variable will be assigned.
	 * @throws IllegalArgumentException states.&nbsp;is negative
	 */
	public Variable(String name, int states)
	{
		if(states < 0)
		{
			throw new IllegalArgumentException("states");
		}

		this.initialize(this.kind,this.valueType);

		this.name = name;

		for (int i = 0; i < states; i++)
		{
			// Generated names are State1 to StateN.
			this.states.add(new State("State" + Integer.toString(i + 1)));
		}
	}

	/** Constructs a variable with states specified by name. */
	public Variable(String name, String[] states)
	{
		if(states == null)
		{
			throw new NullPointerException("states");
		}

		this.initialize(this.kind,this.valueType);

		this.name = name;

		for (String state : states)
		{
			this.states.add(new State(state));
		}

	}

	/** Constructs a variable containing a list of states. */
	public Variable(String name, State... states)
	{
		if(states == null)
		{
			throw new NullPointerException("states");
		}

		this.initialize(this.kind,this.valueType);

		this.name = name;

		for (State state : states)
		{
			this.states.add(state);
		}

	}


	/** Gets the user-specified description of this variable. Default is null.
	 */
	public final String getDescription()
	{
		return this.description;
	}

	/** Sets the user-specified description of this variable.
	 */
	public final void setDescription(String value)
	{
		// An unchanged value returns early, so the cache is not cleared.
		if(value == null)
		{
			if (this.description == null)
			{
				return;
			}
		}
		else if(value.equals(this.description))
		{
			return;
		}

		this.description = value;
		clearCache();
	}


	/** Returns the value type associated with this {@link Variable variable}.
	 * @return The value of the variable.
	 */
	public final VariableValueType getValueType()
	{
		return this.valueType;
	}

	/** Gets the role of this {@link Variable variable}.
	 */
	public final VariableKind getKind()
	{
		return this.kind;
	}


	/** Gets the {@link StateCollection states} of this discrete {@link Variable variable}.
	 */
	public final StateCollection getStates()
	{
		return this.states;
	}

	/** Returns the name of this {@link Variable variable}.
	 * @return The name of this variable.
	 */
	@Override
	public final String toString()
	{
		if(this.name == null)
		{
			return "";
		}

		return this.name;
	}


	/** Gets the associated node. This is null by default unless the variable has been added to a node.
	 */
	public final Node getNode()
	{
		return this.node;
	}


	final void setNode(Node value)
	{
		this.node = value;
	}


	/** Gets the user-specified name of this variable.
	 */
	public final String getName()
	{
		return this.name;
	}


	/** Sets the user-specified name of this variable.
	 * @param value The new name.
	 * @throws IllegalArgumentException Already exists under a different variable with the same name.
	 */
	public final void setName(String value)
	{
		if(this.name == null)
		{
			if (value == null)
			{
				return;
			}
		}
		else if(this.name.equals(value))
		{
			return;
		}


		if (this.node != null)
		{
			// ensure name does not duplicate in node
			this.node.getVariables().registerName(value);

			if (this.node.getNetwork() != null)
			{
				// ensure name does not duplicate in network
				this.node.getNetwork().getVariables().checkNameAvailable(value);
			}

		}

		if (this.node != null)
		{
			this.node.getVariables().renameVariable(this, this.name, value);

			if (this.node.getNetwork() != null)
			{
				this.node.getNetwork().getVariables().renameVariable(this, value, this.name);
			}
		}

		// The field is assigned after the rename calls, which still need the old name.
		this.name = value;

		clearCache();

	}


	/** Gets the index of the variable within the associated node.
	 */
	public final int getIndex()
	{
		return this.index;
	}



	final void setIndex(int value)
	{
		this.index = value;
	}



	final void addStateName(String stateName)
	{
		this.stateNames.add(stateName);
	}


	final void addState(State state)
	{
		this.stateNames.add(state.getName(), state);
	}



	final void removeStateName(String stateName)
	{
		this.stateNames.remove(stateName);
	}


	final void renameState(State state, String oldStateName, String newStateName)
	{
		this.stateNames.rename(state, oldStateName, newStateName);
	}

}
