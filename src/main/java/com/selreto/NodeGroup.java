package com.selreto;

/** A named group of nodes in a network. Nodes refer to their groups by name. */
public final class NodeGroup {

    private final String name;
    private String description;
    private NetworkNodeGroupCollection parent;
    private final CustomPropertyCollection customProperties = new CustomPropertyCollection(this);

    public NodeGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    public CustomPropertyCollection getCustomProperties() {
        return customProperties;
    }

    /** The collection holding this group, or null when it belongs to none. */
    public NetworkNodeGroupCollection getParent() {
        return parent;
    }

    void setParent(NetworkNodeGroupCollection value) {
        parent = value;
    }
}
