/*
 * A single named state of a variable, carrying an optional description, value, index and custom
 * properties, plus references to its owning state collection and variable. Setters for description
 * and name first run checkModifiable, which rejects edits to states of continuous variables. They
 * then return early when the value is unchanged, and afterwards tell the owning collection through
 * notifyStatesChanged. setName asks the collection to validate and re-key the name before the
 * field changes. setValue checks the value against the variable's state value type, and copy
 * produces a detached duplicate.
 */
package com.selreto;

/** Represents a state. */
public final class State implements Cloneable
{
    private CustomPropertyCollection customProperties;
    private String description;
    /**
     * Holds -1 until setIndex assigns a position.
     */
    private int index = -1;
    private String name;
    private StateCollection states;
    private Object value;

    private Variable variable;

    /**
     * Creates a new instance.
     */
    public State()
    {
        this(null, null);
    }

    /**
     * Creates a new instance.
     * @param name The name.
     */
    public State(String name)
    {
        this(name, null);
    }

    /**
     * Creates a new instance.
     * @param name The name.
     * @param value The value.
     */
    public State(String name, Object value)
    {
        this.customProperties = new CustomPropertyCollection(this);

        this.name = name;
        // Goes through setValue so the value is type-checked. With no variable yet, only the Java
        // type and the interval bounds are checked, and a null value returns at once.
        setValue(value);
    }

    /**
     * Custom properties. (Optional).
     */
    public final CustomPropertyCollection getCustomProperties()
    {
        return this.customProperties;
    }

    /** The description. */
    public final String getDescription()
    {
        return this.description;
    }

    /** The description. */
    public final void setDescription(String value)
    {
        checkModifiable();

        // Setting the same text, or null over null, returns without notifying the collection.
        if (this.description == null)
        {
            if (value == null) return;
        }
        else if (this.description.equals(value)) return;
        
        this.description = value;

        notifyStatesChanged();

    }

    /** The zero-based index (in the variable), or -1 if not assigned. */
    public final int getIndex()
    {
        return this.index;
    }

    final void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * The name.
     */
    public final String getName()
    {
        return this.name;
    }

    /**
     * The name.
     */
    public final void setName(String value)
    {
        checkModifiable();

        if (this.name == null)
        {
            if (value == null) return;
        }
        else if (this.name.equals(value)) return;
        
        // Validation runs before any change, so a rejected name leaves both this state and the
        // collection untouched.
        if (this.states != null)
        {
            this.states.validateName(value);
        }
        
        String previousName = this.name;
        if (this.states != null)
        {
            // The rename happens while the field still holds the old name, and the previous name
            // is passed explicitly so the collection can move its entry from the old key to the
            // new one.
            this.states.rename(this, previousName, value);
        }
        
        this.name = value;
        notifyStatesChanged();

    }

    /** Represents the states. */
    public final StateCollection getStates()
    {
        return this.states;
    }

    final void setStates(StateCollection states)
    {
        this.states = states;
    }

    /**
     * Gets the value.
     */
    public final Object getValue()
    {
        return this.value;
    }

    /**
     * Sets the value. Permissible values will depend on the type of the variable.
     */
    public final void setValue(Object value)
    {
        if (this.value == null)
        {
            if (value == null) return;
        }
        else
        {
            if (this.value.equals(value))
                return;
        }

        // A state not yet attached to a variable passes null here, which limits validation to the
        // raw Java type checks.
        StateValueType stateValueType = this.variable == null ? null : this.variable.getStateValueType();

        validateValue(value, stateValueType);
        // Assigned only after validation succeeds, so a thrown exception leaves the old value in
        // place.
        this.value = value;
        notifyStatesChanged();

    }

    /**
     * The variable which the state belongs to.
     */
    public final Variable getVariable()
    {
        return this.variable;
    }

    final void setVariable(Variable variable)
    {
        this.variable = variable;
    }

    public final State copy()
    {
        State s;
        
        try
        {
            // The shallow clone shares name, description, value and the variable reference with
            // this state.
            s = (State)super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new UnsupportedOperationException();
        }
        
        // Index and collection are reset so the copy is detached; the variable reference from the
        // clone is left as is.
        s.index = -1;
        s.states = null;
        // The copy gets its own property collection, filled with copies of each property rather
        // than the shared instances.
        s.customProperties = new CustomPropertyCollection(s);
        
        for (CustomProperty p : this.customProperties)
        {
            CustomProperty newProperty = p.copy();
            s.customProperties.add(newProperty);
        }
        
        return s;
    }

    /**
     * Returns the name of the State.
     * @return The name of the State.
     */
    @Override
    public final String toString()
    {
        return this.name == null ? "" : this.name;
    }

    static void validateValue(Object value, StateValueType stateValueType)
    {
        validateValueType(value);

        // A null type means no variable context, so only validateValueType applies.
        if (stateValueType == null) return;

        if (stateValueType == StateValueType.NONE)
        {
            // Should always be null
            if (value != null)
            {
                throw new IllegalStateException(String.format("State value must be null, for %s = %s", StateValueType.class.getName(), StateValueType.NONE));
            }
            return;
        }

        if (stateValueType == StateValueType.INTEGER)
        {
            if (!(value instanceof Integer)) 
                throw new IllegalStateException(String.format("State value must be of type integer, for %s = %s", StateValueType.class.getName(), StateValueType.INTEGER));
            return;
        }

        if (stateValueType == StateValueType.BOOLEAN)
        {
            if (!(value instanceof Boolean)) 
                throw new IllegalStateException(String.format("State value must be of type boolean, for %s = %s", StateValueType.class.getName(), StateValueType.BOOLEAN));
            return;
        }
        
        if (stateValueType == StateValueType.DOUBLE_INTERVAL)
        {
            if (!(value instanceof Interval))
                throw new IllegalStateException(String.format("State value must be of type Interval<double>, for %s = %s", StateValueType.class.getName(), stateValueType));
            return;
        }

        // Any state value type not handled above is rejected.
        throw new IllegalStateException(String.format("Invalid state value [%s] for [%s] = [%s].", value, StateValueType.class.getName(), stateValueType));
    }

    private static void validateValueType(Object o)
    {
        if (o == null)
            return;

        // Accepted value types are Double, Boolean, Integer, String and Interval; any other class
        // throws UnsupportedOperationException.
        if (o instanceof Double) 
            return;
        
        if (o instanceof Boolean) 
            return;
        
        if (o instanceof Integer)
            return;

        if (o instanceof String)
            return;

        if (o instanceof Interval)
        {
            Interval interval = (Interval)o;
            validateValueType(interval.getMinimum());
            validateValueType(interval.getMaximum());

            // The bounds are compared as Doubles; for example, a minimum of 2.0 and a maximum of
            // 1.0 throws.
            if ((Double)interval.getMinimum() > (Double)interval.getMaximum()) 
                throw new IllegalStateException(String.format("Interval minimum [%f] is greater than the interval maximum [%f].", interval.getMinimum(), interval.getMaximum()));

            return;
        }

        throw new UnsupportedOperationException(String.format("State value type [%s] not supported.", o.getClass().getName()));
    }

    private void checkModifiable()
    {
        // Only a state attached to both a collection and a variable can be blocked, and only when
        // that variable is continuous.
        if (this.states == null) 
            return;
        
        if (this.variable == null) 
            return;
        
        if (this.variable.getValueType() == VariableValueType.CONTINUOUS)
            throw new IllegalStateException("The continuous state cannot be modified.");
    }

    private void notifyStatesChanged()
    {
        // Detached states change silently, because there is no collection to notify.
        if (this.states != null)
        {
            this.states.notifyChanged();
        }
    }
}
