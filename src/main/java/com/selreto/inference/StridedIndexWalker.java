/*
 * Recursively walks nested regions given by sizes and relative strides, innermost first, and calls
 * the callback with a running counter and the current flat position. offset and position are
 * instance state advanced by every visit, so each walker serves one walk, started from the top
 * dimension as IndexEnumerator does.
 */
package com.selreto.inference;

/**
    Used to walk a strided collection.
 */

final class StridedIndexWalker
{
    private int[] sizes;
    private int[] strides;

    public StridedIndexWalker(int[] sizes, int[] strides, int offset, PairConsumer<Integer, Integer> indexCallback)
    {
        this.sizes = sizes;
        this.strides = strides;
        this.offset = offset;
        this.indexCallback = indexCallback;
    }

    private int offset = 0;
    private int position = 0;
    private PairConsumer<Integer, Integer> indexCallback;

    public final void walk(int dimension)
    {
        int size = sizes[dimension];
        int  stride = strides[dimension];

        if (dimension > 0)
        {
            // With an innermost size of 1, each inner call would visit once and advance by
            // strides[0], so both strides are summed and the level becomes a single loop.
            if (dimension == 1 && sizes[0] == 1) {
                // special case when sizes[0] == 1 to avoid a recursive call per element
                int combinedStride = stride + strides[0];

                for (int i=0; i < size; i++) {
                    indexCallback.accept(position++, offset);
                    offset += combinedStride;
                }

                return;
            }

            for (int i=0; i < size; i++)
            {
                walk(dimension - 1);
                offset += stride;
            }
        }
        else
        {
            for (int i=0; i < size; i++)
            {
                indexCallback.accept(position++,offset);
                offset += stride;
            }
        }
    }
}
