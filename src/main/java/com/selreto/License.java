package com.selreto;

/**
 * The edition of the library. This is the Express edition, with its limits on the size of
 * networks and data.
 */
public final class License {

    private License() {
    }

    /** Whether this is the Express edition; it always is. */
    public static boolean getIsExpress() {
        return true;
    }
}
