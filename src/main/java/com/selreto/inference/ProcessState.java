/*
 * Per-outcome processing state; a DELAYED outcome is reported once, then set to YES.
 */
package com.selreto.inference;

enum ProcessState {
    YES,
    NO,
    DELAYED
}
