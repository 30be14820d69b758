package com.selreto;

import java.util.Comparator;

/**
 * Orders variable contexts by time, those without a time first, then by variable. Head and tail
 * play no part, so a set of contexts always gets the same order.
 */
final class TimeComparator implements Comparator<VariableContext> {

    @Override
    public int compare(VariableContext a, VariableContext b) {
        Integer ta = a.getTime();
        Integer tb = b.getTime();
        if (ta == null ? tb != null : !ta.equals(tb)) {
            if (ta == null) {
                return -1;
            }
            if (tb == null) {
                return 1;
            }
            return ta.compareTo(tb);
        }
        return a.getVariable().compareTo(b.getVariable());
    }
}
