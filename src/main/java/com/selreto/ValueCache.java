package com.selreto;

import java.util.Map;

/** The states of a variable checked and indexed by value; valid is null until it is built. */
final class ValueCache {

    public Boolean valid;
    public State[] states;
    public Map<Object, State> valueMap;
}
