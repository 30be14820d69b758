package com.selreto;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the items of a network collection by name and keeps their names unique. Null names
 * are allowed and not indexed.
 */
final class NamedItemMap<T> {

    private final Map<String, T> items = new HashMap<String, T>();

    /** Throws when the name is already taken. */
    public void checkAvailable(String name) {
        if (name != null && items.containsKey(name)) {
            throw new IllegalArgumentException(String.format("The name [%s] already exists.", name));
        }
    }

    public void put(String name, T item) {
        if (name != null) {
            items.put(name, item);
        }
    }

    public T get(String name) {
        return name == null ? null : items.get(name);
    }

    public void remove(String name) {
        if (name != null) {
            items.remove(name);
        }
    }

    public void clear() {
        items.clear();
    }

    public void rename(T item, String newName, String oldName) {
        checkAvailable(newName);
        remove(oldName);
        put(newName, item);
    }
}
