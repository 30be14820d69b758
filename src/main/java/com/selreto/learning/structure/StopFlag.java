/*
 * Stop implementation backed by one boolean field that starts false and changes only through
 * setStop.
 */
package com.selreto.learning.structure;

import com.selreto.Stop;

final class StopFlag extends Object implements Stop
{
    private boolean stopped=false;

    @Override
    public final boolean getStop()
    {
        return this.stopped;
    }

    @Override
    public final void setStop(boolean value)
    {
        this.stopped=value;
    }
}
