package com.selreto;

import java.util.Comparator;

/** Orders variable contexts by their variables. */
final class VariableComparator implements Comparator<VariableContext> {

    @Override
    public int compare(VariableContext a, VariableContext b) {
        return a.getVariable().compareTo(b.getVariable());
    }
}
