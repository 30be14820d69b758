package com.selreto.analysis;

public final class CombinationOptions {

    /**
     * Both default to false. enumerateAllMissing is only read when enumerateMissing is true, and
     * it adds the all-null combination.
     */
    private boolean enumerateMissing;
    private boolean enumerateAllMissing;

    /**
     * Gets whether null values are allowed. Default is false.
     *
     */
    public final boolean getEnumerateMissing() {
        return enumerateMissing;
    }

    /**
     * Sets whether null values are allowed. Default is false.
     */
    public final void setEnumerateMissing(boolean value) {
        enumerateMissing = value;
    }

    /**
     * Gets whether to enumerate all missing values. This can only valid when enumerateMissing option is set to true. Default is false.
     *
     */
    public final boolean getEnumerateAllMissing() {
        return enumerateAllMissing;
    }

    /**
     * Sets whether to enumerate all missing values. This can only valid when enumerateMissing option is set to true. Default is false.
     *
     */
    public final void setEnumerateAllMissing(boolean value) {
        enumerateAllMissing = value;
    }
}
