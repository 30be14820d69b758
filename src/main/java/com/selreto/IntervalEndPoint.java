package com.selreto;

/** Whether the end point of an interval is included in it. */
public enum IntervalEndPoint {
    OPEN,
    CLOSED
}
