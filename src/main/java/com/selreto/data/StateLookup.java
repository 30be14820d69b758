package com.selreto.data;

import com.selreto.State;
import com.selreto.Variable;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Name-to-state index for one variable, built from its states at construction. Names match
 * case-sensitively.
 */
final class StateLookup {
    /// <summary>
    /// Initializes a new instance of the <see cref="StateLookup"/> class.
    /// </summary>
    /// <param name="variable">The variable whose states are looked up by name.</param>
    public StateLookup(Variable variable) {
        if (variable == null) {
            throw new NullPointerException();
        }
        this.variable = variable;
        // Sized by the state count, the number of entries the map will hold.
        int capacity = this.variable.getStates().size();
        this.stateByName = new HashMap<String, State>(capacity);
        indexStates(this.variable.getStates(), this.stateByName);
    }

    private Variable variable;
    private Map<String, State> stateByName;

    /// <summary>
    /// Find the state for the specified name.
    /// </summary>
    /// <param name="name">An name of the state for which to match.</param>
    /// <param name="action">Action to take if the state cannot be found.</param>
    /// <returns>A state in the variable referenced by this class instance, or <c>null</c> if not found and no exception is thrown.</returns>
    public final State findState(String name, StateNotFoundAction action) {
        State state;
        // Exact-key lookup, so names differing in case or surrounding spaces do not match.
        if ((state = this.stateByName.get(name)) != null) {
            return state;
        }
        // Any other action, including null, returns null, and the caller treats that as a missing
        // value.
        if (action == StateNotFoundAction.THROW_EXCEPTION) {
            throw new IllegalStateException(String.format("State name [%s] is invalid for variable [%s].  Names are case sensitive.  The 'State not found action' is currently set to [%s] for this variable.", name, this.variable.getName(), action));
        }

        return null;
    }


    /**
     * Throws on the first repeated state name, because a name lookup could not pick between the
     * two.
     */
    private static void indexStates(List<State> states, Map<String, State> dictionary) {
        ListIterator<State> iterator = states.listIterator();
        State existing;
        while (iterator.hasNext()) {
            State state = iterator.next();
            // Checked before put, so a repeated name fails instead of replacing the earlier state.
            if ((existing = dictionary.get(state.getName())) != null) {
                throw new IllegalStateException(String.format("Duplicate state name [%s] detected", state.getName()));
            }
            dictionary.put(state.getName(), state);
        }
    }
}
