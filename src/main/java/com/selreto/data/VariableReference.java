package com.selreto.data;

import com.selreto.Variable;

/// <summary>
/// A variable reference used to define how to read a column in your data for a specific <see cref="Variable"/>.
/// </summary>
public final class VariableReference implements Cloneable{

    /**
     * Never null, checked in the constructor and in copy().
     */
    private Variable variable;
    private ColumnValueType columnValueType;
    private String column;
    /**
     * Overwritten by every constructor. The 3-argument constructor passes THROW_EXCEPTION.
     */
    private StateNotFoundAction stateNotFoundAction = StateNotFoundAction.THROW_EXCEPTION;

    /// <summary>
    /// Creates a new variable reference.
    /// </summary>
    /// <param name="variable">The variable to be read from the data.</param>
    /// <param name="columnValueType">The type of data this reference represents.</param>
    /// <param name="column">The column name to map <paramref name="variable"/> to.</param>
    public VariableReference(Variable variable, ColumnValueType columnValueType, String column) {
        // throw on state not found by default
        this(variable, columnValueType, column, StateNotFoundAction.THROW_EXCEPTION);
    }

    /// <summary>
    /// Creates a new variable reference.
    /// </summary>
    /// <param name="variable">The variable to be read from the data.</param>
    /// <param name="columnValueType">The type of data this reference represents.</param>
    /// <param name="column">The column name to map <paramref name="variable"/> to.</param>
    /// <param name="stateNotFoundAction">The behaviour to use when a state cannot be found based on variable's <see cref="Variable.getStateValueType()"/> and the column's value.</param>
    public VariableReference(Variable variable, ColumnValueType columnValueType, String column,
                      StateNotFoundAction stateNotFoundAction) {
        // Only the variable is checked. A null column value type makes the value be read as a
        // state name, and a null action on an unmatched VALUE throws
        // UnsupportedOperationException.
        if (variable == null) {
            throw new NullPointerException("variable");
        }
        this.variable = variable;
        this.columnValueType = columnValueType;
        this.column = column;
        this.stateNotFoundAction = stateNotFoundAction;
    }

    /**
     * Creates a new copy of this variable reference with a different variable.
     *
     * @param newVariable new variable object
     * @return newly copied `VariableReference`
     */
    public final VariableReference copy(Variable newVariable) {
        // Column, column value type and state-not-found action are shared with the copy; only the
        // variable differs.
        if (newVariable == null)
            throw new NullPointerException("newVariable");

        VariableReference copy;
        try {
            // The class implements Cloneable, so this shallow clone does not throw.
            copy = (VariableReference) this.clone();
        } catch (CloneNotSupportedException e) {
            //should never happen
            throw new UnsupportedOperationException();
        }
        copy.variable = newVariable;
        return copy;

    }

    /// <summary>
    /// The behaviour to use when a value cannot be matched to a state.
    /// </summary>
    public final StateNotFoundAction getStateNotFoundAction(){
        return this.stateNotFoundAction;
    }

    /// <summary>
    /// The column name to look up this <see cref="Variable"/> by.
    /// </summary>
    public final String getColumn() {
        return this.column;
    }

    /// <summary>
    /// The type of data this column represents.
    /// </summary>
    public final ColumnValueType getColumnValueType() {
        return columnValueType;
    }

    /// <summary>
    /// The variable for which evidence is set,
    /// using the value found in the corresponding <see cref="column"/>.
    /// </summary>
    public final Variable getVariable() {
        return variable;
    }
}
