/*
 * Three operations; copyValues returns a cloned array of them in declaration order.
 */
package com.selreto.learning.structure;

enum StructureChangeType {
    ADD,
    REMOVE,
    REVERSE
    ;

    public static StructureChangeType[] copyValues() {
        return values().clone();
    }
}
