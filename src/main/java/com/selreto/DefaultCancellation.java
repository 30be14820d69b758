package com.selreto;

/** A cancellation flag that can be set from another thread. */
public final class DefaultCancellation implements Cancellation {

    private volatile boolean cancel;

    @Override
    public boolean getCancel() {
        return cancel;
    }

    @Override
    public void setCancel(boolean value) {
        cancel = value;
    }
}
