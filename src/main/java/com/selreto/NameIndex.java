package com.selreto;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the items of a collection by name and keeps their names unique. Null names are
 * allowed and not indexed.
 */
final class NameIndex<T> {

    private final Map<String, T> items = new HashMap<String, T>();

    /** Throws when the name is already taken. */
    public void validateName(String name) {
        if (name != null && items.containsKey(name)) {
            throw new IllegalArgumentException(String.format("The name [%s] already exists.", name));
        }
    }

    /** Checks that the name can be added; see {@link #validateName}. */
    public void add(String name) {
        validateName(name);
    }

    public void add(String name, T item) {
        validateName(name);
        if (name != null) {
            items.put(name, item);
        }
    }

    public void remove(String name) {
        if (name != null) {
            items.remove(name);
        }
    }

    public T get(String name) {
        return name == null ? null : items.get(name);
    }

    public void rename(T item, String oldName, String newName) {
        validateName(newName);
        remove(oldName);
        if (newName != null) {
            items.put(newName, item);
        }
    }
}
