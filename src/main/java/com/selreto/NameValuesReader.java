package com.selreto;

import java.io.InputStream;

/** Reads named binary values. */
public interface NameValuesReader {

    InputStream read(String id);

    boolean contains(String id);
}
