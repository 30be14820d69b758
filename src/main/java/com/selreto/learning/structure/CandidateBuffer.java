/*
 * Collects Family candidates and hands the whole buffer to a callback once a count or size limit
 * is reached, then empties it. The weight sum is reset at each flush, so it always matches the
 * items currently held.
 */
package com.selreto.learning.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * totalWeight sums getConfigCount() over the edges added since the last flush.
 */
final class CandidateBuffer {
    private List<Family> items = new ArrayList<Family>();

    private long totalWeight;

    public final int size() {
        return items.size();
    }

    public final int indexOf(Family edge) {
        return items.indexOf(edge);
    }

    public final void add(Family edge) {
        items.add(edge);
        totalWeight += edge.getConfigCount();
    }

    public final Family get(int index) {
        return items.get(index);
    }

    /**
     * Items and weight are cleared after accept returns, so the callback must read what it needs
     * before returning. A final call on an empty buffer does nothing, and a final call with items
     * always flushes.
     */
    public final void flushIfReady(Callback<CandidateBuffer> callback, boolean final_,
                                   long maxEdgesPerBatch, Double maxTotalBufferSizeGB) {
        final boolean maxEdgesExceeded;
        if (final_) {
            // Only call if there is at least one item
            if (items.size() <= 0)
                return;
            maxEdgesExceeded = true;
        }
        else {
            maxEdgesExceeded = false;
        }

        // The estimate is weight times 8 bytes divided by 1.073741824E9; e.g. weight 134217728
        // gives exactly 1.0, which meets a limit of 1.0. A null limit turns this check off.
        boolean gb = maxTotalBufferSizeGB != null
                ? getBytes(totalWeight) / 1.073741824E9 >= maxTotalBufferSizeGB
                : false;

        if (items.size() >= maxEdgesPerBatch || maxEdgesExceeded || gb) {
            callback.accept(this);
            items.clear();
            totalWeight = 0;
        }
    }

    private static double getBytes(long weight) {
        double total = 0.0;
        total += weight;
        total *= 8.0; // 8 bytes per double
        return total;
    }

}
