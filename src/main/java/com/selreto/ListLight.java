package com.selreto;

final class ListLight<T> {

    public ListLight(int capacity, ArrayBuilder<T> builder) {
        this.builder = builder;
        elements = builder.newArray(2);
    }

    private ArrayBuilder<T> builder;

    public T[] elements;
    public int size;

    /**
     * Supplies typed arrays, since Java cannot create a generic T[] directly.
     */
    public interface ArrayBuilder<T> {
        T[] newArray(int size);
    }

    public final void add(T o) {
        if (size == elements.length) {
            // When full, the builder makes an array twice the size, so 2 slots grow to 4, then 8;
            // an empty array grows to 4.
            Object[] newItems = builder.newArray(size == 0 ? 4 : (size << 1));
            for (int i = 0; i < size; i++) {
                newItems[i] = elements[i];
            }
            elements = (T[]) newItems;
        }

        elements[size++] = o;
    }


}
