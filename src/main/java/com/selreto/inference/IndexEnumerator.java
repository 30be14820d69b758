/*
 * Enumerates the flat row-major positions of the slice left after fixing some dimensions of a
 * multi-dimensional array. In the constructor's strides argument, a null entry marks a free
 * dimension and a non-null entry fixes that dimension at that index. The constructor folds the
 * fixed indices into a starting offset, merges each run of adjacent free dimensions into one
 * region, and turns the regions into relative jumps. enumerate walks the regions with unrolled
 * loops for up to four regions and uses StridedIndexWalker beyond that.
 */
package com.selreto.inference;

final class IndexEnumerator
{
    private IntList2 strides = new IntList2(2);
    private IntList2 sizes = new IntList2(2);

    private int offset;

    public IndexEnumerator(int[] sizes, Integer[] strides)
    {
        int ns = sizes.length;

        // determine size of each region first
        int multiplier = 1;
        boolean lastWasFixed = true;
        int size = 1;

        IntList2 firstStride = new IntList2(2);

        // Walk from the last dimension, whose step is 1, toward the first; multiplier is the flat
        // step of dimension i, and a region's first stride is the step where its run of free
        // dimensions begins.
        for (int i = ns - 1; i >= 0; i--)
        {
            if (strides[i] == null)
            {
                if (lastWasFixed)
                {
                    firstStride.add(multiplier);
                    size = 1;
                }

                size *= sizes[i];
            }
            else
            {
                // A fixed dimension shifts every position by its index times its step and closes
                // any free run in progress.
                offset += multiplier * strides[i];

                if (!lastWasFixed)
                {
                    this.sizes.add(size);
                }
            }

            multiplier *= sizes[i];

            lastWasFixed = strides[i] != null;
        }

        // Close a free run that reaches the first dimension.
        if (!lastWasFixed)
        {
            this.sizes.add(size);
        }

        // Regions are listed innermost first. Example: sizes {2,3,4} with strides {null,1,null}
        // give offset 4, region sizes {4,2} and first strides {1,12}; the loop below yields {1,
        // 12-3=9}, and differencing gives {1,8}.
        if (firstStride.count > 0)
        {
            this.strides.add(firstStride.values[0]);

            int sum = 0;
            for (int i = 1; i < this.sizes.count; i++)
            {
                sum += (this.sizes.values[i - 1] - 1) * firstStride.values[i - 1];
                this.strides.add(firstStride.values[i] - sum);
            }

            // Net effect: each outer stride becomes its region's step minus its inner region's
            // size times step, because the inner loop has already advanced that far; in the
            // example 4 positions 4..7 leave position at 8, and 8 more reaches 16.
            for (int i = this.strides.count - 1; i > 0; i--)
            {
                this.strides.values[i] -= this.strides.values[i - 1];
            }
        }
    }

    /**
     * Enumerates indices of a multi-dimensional array. The parameter of the callback {@code index} represents the index into the
     * one dimensional array. The parameter of the callback {@code position} represents the position of the index into the multi-dimensional array.
     * If there are no free dimensions, the callback will be called once with {@code index} and {@code position} set to 0 and the starting {@code origin} value respectively.
     * @param indexCallback A positional callback method to enumerate index to position.
     */

    public final void enumerate(PairConsumer<Integer, Integer> indexCallback)
    {
        int ns = strides.count;

        if (ns == 0) {
            indexCallback.accept(0,offset);
            return;
        }

        // The counter runs 0,1,2,... in visit order while position follows the strides, inner
        // region fastest.
        if (ns == 1) {
            int counter = 0;
            int 	position = offset;

            int 	size0 = sizes.values[ 0];
            int 	stride0 = strides.values[ 0];

            for (int i=0; i < size0; i++) {
                indexCallback.accept(counter++, position);
                position += stride0;
            }

            return;
        }

        if (ns == 2) {
            int counter = 0;
            int 	position = offset;

            int 	size0 = sizes.values[ 0];
            int 	stride0 = strides.values[ 0];

            int 	size1 = sizes.values[ 1];
            int 	stride1 = strides.values[ 1];

            for (int j=0; j < size1; j++) {
                for (int i=0; i < size0; i++) {
                    indexCallback.accept(counter++, position);
                    position += stride0;
                }

                position += stride1;
            }

            return;
        }

        if (ns == 3) {
            int counter = 0;
            int 	position = offset;

            int 	size0 = sizes.values[ 0];
            int 	stride0 = strides.values[ 0];

            int 	size1 = sizes.values[ 1];
            int 	stride1 = strides.values[ 1];

            int 	size2 = sizes.values[ 2];
            int 	stride2 = strides.values[ 2];

            for (int k=0; k < size2; k++) {
                for (int j=0; j < size1; j++) {
                    for (int i=0; i < size0; i++) {
                        indexCallback.accept(counter++, position);
                        position += stride0;
                    }

                    position += stride1;
                }

                position += stride2;
            }

            return;
        }

        if (ns == 4) {
            int counter = 0;
            int 	position = offset;

            int 	size0 = sizes.values[ 0];
            int 	stride0 = strides.values[ 0];

            int 	size1 = sizes.values[ 1];
            int 	stride1 = strides.values[ 1];

            int 	size2 = sizes.values[ 2];
            int 	stride2 = strides.values[ 2];

            int 	size3 = sizes.values[ 3];
            int 	stride3 = strides.values[ 3];

            for (int k1=0; k1 < size3; k1++) {
                for (int k=0; k < size2; k++) {
                    for (int j=0; j < size1; j++) {
                        for (int i=0; i < size0; i++) {
                            indexCallback.accept(counter++, position);
                            position += stride0;
                        }

                        position += stride1;
                    }

                    position += stride2;
                }

                position += stride3;
            }

            return;
        }

        // Start the recursion at the outermost region.
        StridedIndexWalker strideEnumerator = new StridedIndexWalker( sizes.values,strides.values,offset,indexCallback);
        strideEnumerator.walk(sizes.count - 1);
    }
}
