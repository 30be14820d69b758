/*
 * A mutable stop flag whose getStop returns the last value passed to setStop, false until then.
 */
package com.selreto.learning.parameters;

import com.selreto.Stop;

final class StopFlag implements Stop
{
    private boolean stop;

    @Override
    public final boolean getStop() {
        return this.stop;
    }

    @Override
    public final void setStop(boolean value) {
        this.stop = value;
    }
}
