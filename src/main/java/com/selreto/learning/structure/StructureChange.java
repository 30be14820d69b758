/*
 * Pairs a Link with an ADD, REMOVE or REVERSE operation; both are set once, at construction.
 */
package com.selreto.learning.structure;

import com.selreto.Link;

final class StructureChange {
    private StructureChangeType operation;

    public final StructureChangeType getOperation() {
        return this.operation;
    }

    private Link link;

    public final Link getLink() {
        return this.link;
    }

    @Override
    public final String toString() {
        // Prints the operation followed by the from and to node names, e.g. "ADD: A -> B".
        return String.format("%s: %s -> %s", this.operation.toString(), this.link.getFrom().getName(),this.link.getTo().getName());
    }

    /**
     * A null link throws NullPointerException. ADD requires a link that is not yet in a network,
     * while REMOVE and REVERSE require one that already is; otherwise IllegalStateException is
     * thrown.
     */
    public StructureChange(Link link, StructureChangeType operation) {
        if (link == null)
            throw new NullPointerException("link");
        if (operation == StructureChangeType.ADD) {
            if (link.getNetwork() != null)
                throw new IllegalStateException();
        }
        else {
            if (link.getNetwork() == null)
                throw new IllegalStateException();
        }
        this.link = link;
        this.operation = operation;
    }

}
