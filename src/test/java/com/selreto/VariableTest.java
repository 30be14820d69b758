/*
 * Checks that a variable maps a value back to the state holding it for integer, boolean and
 * double-interval state values, returning null when no state matches. Interval matches respect
 * whether each end point is open or closed.
 */
package com.selreto;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class VariableTest {

    /**
     * Sets both end points explicitly, so each test state fixes which of its bounds are included.
     */
    private static Interval<Double> interval(double min, IntervalEndPoint minEnd, double max, IntervalEndPoint maxEnd) {
        Interval<Double> interval = new Interval<Double>();
        interval.setMinimum(min);
        interval.setMinimumEndPoint(minEnd);
        interval.setMaximum(max);
        interval.setMaximumEndPoint(maxEnd);
        return interval;
    }

    @Test
    public void findsStatesByValue() {
        Variable integers = new Variable("I", 3);
        integers.setStateValueType(StateValueType.INTEGER);
        integers.getStates().get(0).setValue(5);
        integers.getStates().get(1).setValue(-2);
        integers.getStates().get(2).setValue(7);
        assertSame(integers.getStates().get(1), integers.findStateByValue(-2));
        // 6 is not among 5, -2 and 7, so no state matches.
        assertNull(integers.findStateByValue(6));

        Variable booleans = new Variable("B", 2);
        booleans.setStateValueType(StateValueType.BOOLEAN);
        // No values are set on these states; the test expects state 1 for true and state 0 for
        // false.
        assertSame(booleans.getStates().get(1), booleans.findStateByValue(true));
        assertSame(booleans.getStates().get(0), booleans.findStateByValue(false));

        Variable intervals = new Variable("D", 3);
        intervals.setStateValueType(StateValueType.DOUBLE_INTERVAL);
        intervals.getStates().get(0).setValue(interval(0, IntervalEndPoint.CLOSED, 1, IntervalEndPoint.OPEN));
        intervals.getStates().get(1).setValue(interval(1, IntervalEndPoint.CLOSED, 2, IntervalEndPoint.CLOSED));
        intervals.getStates().get(2).setValue(interval(2, IntervalEndPoint.OPEN, 4, IntervalEndPoint.OPEN));
        assertSame(intervals.getStates().get(0), intervals.findStateByValue(0.0));
        // 1.0 is excluded from state 0, whose maximum is open, and included in state 1, whose
        // minimum is closed.
        assertSame(intervals.getStates().get(1), intervals.findStateByValue(1.0));
        // 2.0 is the closed maximum of state 1 and the open minimum of state 2, so only state 1
        // matches.
        assertSame(intervals.getStates().get(1), intervals.findStateByValue(2.0));
        assertSame(intervals.getStates().get(2), intervals.findStateByValue(3.5));
        // 4.0 is the open maximum of state 2, and -0.5 lies below every minimum.
        assertNull(intervals.findStateByValue(4.0));
        assertNull(intervals.findStateByValue(-0.5));
    }
}
