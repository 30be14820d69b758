package com.selreto;

/** A state of a variable at a time; the time is null for a variable that has none. */
public final class StateContext {

    private final State state;
    private final Integer time;

    public StateContext(State state, Integer time) {
        this.state = state;
        this.time = time;
    }

    public State getState() {
        return state;
    }

    public Integer getTime() {
        return time;
    }
}
