/*
 * Sort key that orders first by primary time, with null counted as zero, then by secondary order.
 * For example, (null, 2) sorts before (1, 0), and (0, 1) before (0, 3); compareTo casts its
 * argument, so it works only with other TimeOrderKey instances.
 */
package com.selreto.inference;

final class TimeOrderKey implements Comparable
{
    private Integer primary;
    private int secondary;

    public TimeOrderKey()
    {
    }

    public TimeOrderKey(Integer primary, int secondary)
    {
        this.primary = primary;
        this.secondary = secondary;
    }

    public final int compareKeys(TimeOrderKey other)
    {
        int p1 = primary != null ? primary : 0;
        int p2 = other.primary != null ? other.primary : 0;

        if (p1 == p2)
        {
            return ((Integer)secondary).compareTo(other.secondary);

        }
        return ((Integer)p1).compareTo(p2);
    }

    @Override
    public final int compareTo(Object o)
    {
        return compareKeys((TimeOrderKey)o);
    }
}
