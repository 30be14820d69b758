package com.selreto.data;

/** What to do when a cell matches no state: throw, or treat the cell as missing. */
public enum StateNotFoundAction {
    THROW_EXCEPTION,
    MISSING_VALUE
}
