/*
 * Enumerates flat indices over a mixed-radix grid by recursing from the highest dimension down to
 * dimension 0, passing a running position and the current index to the visitor.
 */
package com.selreto.learning.parameters;

final class IndexEnumerator {

    private int[] sizes;
    private int[] strides;
    private int base = 0;
    private int position = 0;
    private TwoArgAction<Integer, Integer> visitor;

    public IndexEnumerator(int[] sizes, int[] strides, int base, TwoArgAction<Integer, Integer> visitor) {
        this.sizes = sizes;
        this.strides = strides;
        this.base = base;
        this.visitor = visitor;
    }

    public final void visit(int dimension) {
        int size = sizes[dimension];
        int stride = strides[dimension];
        if (dimension > 0) {
            if (dimension == 1 && sizes[0] == 1) {
                // this is an optimization. the else block yields the same result.
                int combinedStride = stride + strides[0];
                for (int c = 0; c < size; ++c, base += combinedStride) {
                    visitor.accept(position++, base);
                }
            }
            else {
                // base is never reset; each stride is added on top of the span the inner
                // dimensions already moved it.
                for (int c = 0; c < size; ++c, base += stride) {
                    visit(dimension - 1);
                }
            }
        }
        else {
            // Dimension 0 reports each index and moves base one stride further, including after
            // the last one.
            for (int c = 0; c < size; ++c, base += stride) {
                visitor.accept(position++, base);
            }
        }
    }
}
