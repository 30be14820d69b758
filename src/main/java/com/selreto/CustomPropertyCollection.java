package com.selreto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The custom properties of one owner. */
public final class CustomPropertyCollection implements Iterable<CustomProperty> {

    private final Object owner;
    private final List<CustomProperty> items = new ArrayList<CustomProperty>();

    public CustomPropertyCollection(Object owner) {
        this.owner = owner;
    }

    /** The network, node, variable, state, link or node group that holds these properties. */
    public Object getOwner() {
        return owner;
    }

    public void add(CustomProperty property) {
        if (property == null) {
            throw new NullPointerException("property");
        }
        items.add(property);
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<CustomProperty> iterator() {
        return items.iterator();
    }
}
