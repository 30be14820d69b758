package com.selreto;

/** Lets a long running operation be cancelled. */
public interface Cancellation {

    boolean getCancel();

    void setCancel(boolean value);
}
