package com.selreto.learning.parameters;

/**
 * Encapsulates the index that maps the cell of a parent configuration to the appropriate parent states.
 * Key points here:
 * -enumerating this way can mean we skip sequential sections, no enumeration of the subset space is done
 * -the remainder index when fixed are computed at setup-time rather than recomputed in the enumeration loop
 */
final class ParentIndex {
    /**
     * One entry per run of consecutive free parents, innermost (last) run first. After
     * construction, offsets are per-step increments.
     */
    private IntList offsets = new IntList(2);
    private IntList sizes = new IntList(2);
    /**
     * Flat index with every free parent at state 0 and each fixed parent at its state.
     */
    private int base;

    /**
     * Constructs a new instance.
     *
     * @param cardinalities The cardinalities of the parent variables
     * @param states        A states array. Parent states are either null (indicating free variation) or specific values.
     */
    public ParentIndex(int[] cardinalities, Integer[] states) {
        // offset[i] represents how much to skip
        // base represents the "null" offset when all fixed variables are considered in zero-based state space

        int rcu = 1;
        int rcu0 = 1;
        // True when the previously visited (later) parent was fixed, so a free parent here starts
        // a new run.
        boolean prev = true;
        IntList rcuList = new IntList(2);
        // Walks from the last parent, whose stride is 1, and builds the stride rcu of each
        // position. states must be as long as cardinalities.
        for (int i = cardinalities.length - 1; i >= 0; i--) {
            if (states[i] == null) {
                if (prev) {
                    rcuList.add(rcu);
                    rcu0 = 1;
                }
                rcu0 *= cardinalities[i];
            }
            else {
                base += rcu * states[i]; // implies all cardinalities stored as zero-based

                if (!prev) {
                    sizes.add(rcu0);
                }
            }
            rcu *= cardinalities[i];
            prev = (states[i] != null);
        }

        if (!prev) {
            sizes.add(rcu0);
        }

        // Example: cardinalities {2,3,2} and states {null,1,null} give base 2, sizes {2,2},
        // rcuList {1,6} and offsets {1,4}, which enumerate 2, 3, 8 and 9. All parents fixed leaves
        // offsets empty, with base as the only index.
        if (rcuList.size > 0) {
            offsets.add(rcuList.values[0]);

            int used = 0;
            // Step for run i is its stride minus what the inner runs advanced, because the loops
            // never reset the index.
            for (int i = 1; i < sizes.size; ++i) {
                used += (sizes.values[i - 1] - 1) * rcuList.values[i - 1];
                offsets.add(rcuList.values[i] - used);
            }

            // Runs from the top down so each subtraction still sees the previous entry's
            // undifferenced value.
            for (int i = offsets.size - 1; i > 0; --i) {
                offsets.values[i] -= offsets.values[i - 1];
            }
        }
    }

    /**
     * Enumerates the parent base index for each parent configuration.
     *
     * @param action TwoArgAction<Integer, Integer> delegate; arguments cfgCount, base index
     */
    public final void forEachIndex(TwoArgAction<Integer, Integer> action) {
        // cfgCount counts configurations in order, with the innermost run varying fastest. Up to
        // four runs are unrolled; more use recursion with the same offsets.
        int size = offsets.size;
        if (size == 0) {
            action.accept(0, this.base);
        } else if (size == 1) {
            for (int i0 = 0, cfgCount = 0, index0 = this.base, size0 = sizes.values[0], roffset0 = offsets.values[0]; i0 < size0; ++i0, index0 += roffset0) {
                action.accept(cfgCount++, index0);
            }
        } else if (size == 2) {
            for (int i1 = 0, cfgCount = 0, index = this.base, size0 = sizes.values[0], roffset0 = offsets.values[0],
                 size1 = sizes.values[1], roffset1 = offsets.values[1];
                 i1 < size1;
                 ++i1, index += roffset1) {
                for (int i0 = 0; i0 < size0; ++i0, index += roffset0) { // this double loop yields the same result as recursion.
                    action.accept(cfgCount++, index);
                }
            }
        } else if (size == 3) {
            for (int i2 = 0, cfgCount = 0, index = this.base, size0 = sizes.values[0], roffset0 = offsets.values[0],
                 size1 = sizes.values[1], roffset1 = offsets.values[1],
                 size2 = sizes.values[2], roffset2 = offsets.values[2];
                 i2 < size2;
                 ++i2, index += roffset2) {
                for (int i1 = 0; i1 < size1; ++i1, index += roffset1) {
                    for (int i0 = 0; i0 < size0; ++i0, index += roffset0) { // this loop nest yields the same result as recursion.
                        action.accept(cfgCount++, index);
                    }
                }
            }
        } else if (size == 4) {
            for (int i3 = 0, cfgCount = 0, index = this.base, size0 = sizes.values[0], roffset0 = offsets.values[0],
                 size1 = sizes.values[1], roffset1 = offsets.values[1],
                 size2 = sizes.values[2], roffset2 = offsets.values[2],
                 size3 = sizes.values[3], roffset3 = offsets.values[3];
                 i3 < size3;
                 ++i3, index += roffset3) {
                for (int i2 = 0; i2 < size2; ++i2, index += roffset2) {
                    for (int i1 = 0; i1 < size1; ++i1, index += roffset1) {
                        for (int i0 = 0; i0 < size0; ++i0, index += roffset0) { // this loop nest yields the same result as recursion.
                            action.accept(cfgCount++, index);
                        }
                    }
                }
            }
        } else {
            IndexEnumerator enumerator = new IndexEnumerator(sizes.values, offsets.values, this.base, action);
            enumerator.visit(sizes.size - 1);
        }
    }
}
