package com.selreto;

/** A node at a time; the time is null for a node that has none. */
final class NodeTime {

    public final Node node;
    public final Integer time;

    NodeTime(Node node, Integer time) {
        this.node = node;
        this.time = time;
    }
}
