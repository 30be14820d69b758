package com.selreto;

/** Asks a long running operation to stop at its next opportunity, keeping what it has done. */
public interface Stop {

    boolean getStop();

    void setStop(boolean value);
}
