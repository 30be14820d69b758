package com.selreto;

import java.io.OutputStream;

/** Writes content to a stream. */
public interface WriteStreamAction {

    void write(OutputStream stream);
}
