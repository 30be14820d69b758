package com.selreto;

/** A named value that can be attached to a network, node, variable, state, link or node group. */
public final class CustomProperty {

    private final String name;
    private String value;
    private String description;

    public CustomProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    /** Creates a copy that belongs to no collection. */
    public CustomProperty copy() {
        CustomProperty copy = new CustomProperty(name);
        copy.value = value;
        copy.description = description;
        return copy;
    }
}
