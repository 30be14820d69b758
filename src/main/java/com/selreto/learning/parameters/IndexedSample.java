package com.selreto.learning.parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * A sparse weighted row of values: an index with no entry holds 0.0, and an entry holding null is
 * a missing value.
 */
final class IndexedSample implements StateDistribution {

    private Map<Integer, Double> valuesByIndex;
    private int size;
    private double weight;

    public IndexedSample(Map<Integer, Double> valuesByIndex, int size, double weight) {
        this.valuesByIndex = valuesByIndex;
        this.size = size;
        this.weight = weight;
    }

    /**
     * Keeps every value of the source that is not 0.0, missing ones included.
     */
    public IndexedSample(StateDistribution source) {
        this(new HashMap<Integer, Double>(), source.getSize(), source.getWeight());
        for (int i = 0; i < size; i++) {
            Double value = source.getValue(i);
            if (value == null || value != 0.0) {
                valuesByIndex.put(i, value);
            }
        }
    }

    public Map<Integer, Double> getValuesByIndex() {
        return valuesByIndex;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public Double getValue(int i) {
        return valuesByIndex.containsKey(i) ? valuesByIndex.get(i) : Double.valueOf(0.0);
    }

    @Override
    public Double[] getValues() {
        Double[] values = new Double[size];
        for (int i = 0; i < size; i++) {
            values[i] = getValue(i);
        }
        return values;
    }

    @Override
    public double getWeight() {
        return weight;
    }
}
