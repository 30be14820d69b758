package com.selreto.data;

/** Read options; by default the reader clears the evidence. */
public final class DefaultReadOptions implements ReadOptions {

    private final boolean cleared;

    public DefaultReadOptions() {
        this(false);
    }

    public DefaultReadOptions(boolean cleared) {
        this.cleared = cleared;
    }

    @Override
    public boolean getCleared() {
        return cleared;
    }
}
