package com.selreto;

/**
 * An interval of values, used as the value of a state. compareTo tells where a value lies: 0 when
 * the interval holds it, a negative number when the interval lies below it and a positive number
 * when the interval lies above it.
 */
public final class Interval<T extends Comparable<T>> implements Comparable<T> {

    private T minimum;
    private T maximum;
    private IntervalEndPoint minimumEndPoint = IntervalEndPoint.CLOSED;
    private IntervalEndPoint maximumEndPoint = IntervalEndPoint.OPEN;

    public T getMinimum() {
        return minimum;
    }

    public void setMinimum(T value) {
        minimum = value;
    }

    public T getMaximum() {
        return maximum;
    }

    public void setMaximum(T value) {
        maximum = value;
    }

    public IntervalEndPoint getMinimumEndPoint() {
        return minimumEndPoint;
    }

    public void setMinimumEndPoint(IntervalEndPoint value) {
        minimumEndPoint = value;
    }

    public IntervalEndPoint getMaximumEndPoint() {
        return maximumEndPoint;
    }

    public void setMaximumEndPoint(IntervalEndPoint value) {
        maximumEndPoint = value;
    }

    @Override
    public int compareTo(T value) {
        int min = minimum.compareTo(value);
        if (min > 0 || (min == 0 && minimumEndPoint == IntervalEndPoint.OPEN)) {
            return 1;
        }
        int max = maximum.compareTo(value);
        if (max < 0 || (max == 0 && maximumEndPoint == IntervalEndPoint.OPEN)) {
            return -1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return (minimumEndPoint == IntervalEndPoint.CLOSED ? "[" : "(") + minimum + ", " + maximum
                + (maximumEndPoint == IntervalEndPoint.CLOSED ? "]" : ")");
    }
}
