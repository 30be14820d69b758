/*
 * Holds evidence for one variable across time slots, each slot being empty, hard (a Double) or
 * soft (one weight per state). The two arrays grow together through ensureCapacity, so they always
 * share a length, and writing one kind clears the other, so a slot holds at most one.
 * evidenceCount tracks the filled slots and lastIndex the highest filled slot, or null when none
 * is filled.
 */
package com.selreto.inference;

import com.selreto.Variable;

final class VariableEvidence {
    /**
     * Shared zero-length arrays used until the first write allocates slots.
     */
    private static Double[] EMPTY_HARD = new Double[0];
    private static double[][] EMPTY_SOFT = new double[0][];
    private Variable variable;
    private Double[] hardValues;
    private double[][] softValues;
    private int evidenceCount;
    private Integer lastIndex;

    public VariableEvidence(Variable variable) {
        hardValues = EMPTY_HARD;
        softValues = EMPTY_SOFT;
        evidenceCount = 0;
        this.variable = variable;
    }

    public final double[][] getSoftValues() {
        return softValues;
    }

    /**
     * Deep copy in which each soft row gets its own array and the count and lastIndex carry over;
     * when this has no slots, the copy keeps the shared empty arrays.
     */
    public final VariableEvidence copy() {
        VariableEvidence e = new VariableEvidence(variable);

        if(this.variable != e.variable) {
            throw new IllegalStateException("Variable mismatch");
        }

        e.lastIndex = this.lastIndex;
        e.evidenceCount = this.evidenceCount;
        if(e.hardValues.length != 0 || this.hardValues.length != 0) {
            e.hardValues = new Double[this.hardValues.length];
            System.arraycopy(this.hardValues, 0, e.hardValues, 0, this.hardValues.length);
        }

        if(e.softValues.length != 0 || this.softValues.length != 0) {
            e.softValues = new double[this.softValues.length][];

            for(int index = 0; index < e.softValues.length; ++index) {
                if(this.softValues[index] != null) {
                    e.softValues[index] = new double[this.softValues[index].length];
                    System.arraycopy(this.softValues[index], 0, e.softValues[index], 0, this.softValues[index].length);
                }
            }
        }

        return e;
    }

    public final int getEvidenceCount() {
        return evidenceCount;
    }

    /**
     * A time past the end of the arrays reads as NONE, and hard is checked before soft.
     */
    public final EvidenceType getType(int time) {
        if(hardValues.length > time && hardValues[time] != null) {
            return EvidenceType.HARD;
        } else {
            return softValues.length > time && softValues[time] != null?EvidenceType.SOFT:EvidenceType.NONE;
        }
    }

    /**
     * Nulls every slot but keeps the arrays' length.
     */
    public final void clear() {
        evidenceCount = 0;

        for(int i = 0; i < hardValues.length; ++i) {
            hardValues[i] = null;
            softValues[i] = null;
        }

        lastIndex = null;
    }

    /**
     * Removing the last filled slot scans downward for the next filled one; for example, with
     * slots 1 and 5 filled, removing time 5 leaves lastIndex at 1.
     */
    public final void remove(int time) {
        if((hardValues.length > time && hardValues[time] != null) || (softValues.length > time && softValues[time] != null)) {
            --evidenceCount;
            hardValues[time] = null;
            softValues[time] = null;
            if(time == lastIndex) {
                lastIndex = null;

                for(int i = time - 1; i >= 0; --i) {
                    if(hardValues[i] != null || softValues[i] != null) {
                        lastIndex = i;
                        break;
                    }
                }
            }
        }

    }

    public final Double getHard(int time) {
        return time < hardValues.length ? hardValues[time] : null;
    }

    public final void setHard(int time, Double value) {
        DefaultEvidence.checkValue(variable, value);
        // Grows the arrays to at least time + 1 slots, so any non-negative time can be written.
        ensureCapacity(time + 1);
        // A filled slot is uncounted first and counted again only if the new value is non-null, so
        // an overwrite keeps the count and writing null lowers it by one.
        if(hardValues[time] != null || softValues[time] != null) {
            --evidenceCount;
        }

        softValues[time] = null;
        hardValues[time] = value;
        if(value != null) {
            ++evidenceCount;
        }

        // lastIndex can move only when the slot is at or past it. Scanning down from time also
        // covers clearing the last slot, which leaves null when no slot is filled.
        if(lastIndex == null || lastIndex <= time) {
            lastIndex = null;
            for(int i = time; i >= 0; --i) {
                if(hardValues[i] != null || softValues[i] != null) {
                    lastIndex = i;
                    break;
                }
            }
        }

    }

    public final void setSoft(double[] value, int time) {
        ensureCapacity(time + 1);
        if(hardValues[time] != null || softValues[time] != null) {
            --evidenceCount;
        }

        hardValues[time] = null;
        if(value == null) {
            softValues[time] = null;
        } else {
            // Copies value into a new array sized to the variable's state count; trailing entries
            // stay 0 when value is shorter.
            softValues[time] = new double[variable.getStates().size()];
            System.arraycopy(value, 0, softValues[time], 0, value.length);
            ++evidenceCount;
        }

        if(lastIndex == null || lastIndex <= time) {
            lastIndex = null;
            for(int i = time; i >= 0; --i) {
                if(hardValues[i] != null || softValues[i] != null) {
                    lastIndex = i;
                    break;
                }
            }
        }

    }

    /**
     * Writes the per-state likelihoods for time into states, which needs an entry for each state.
     * Soft evidence copies its weights, hard evidence writes a one-hot vector (hard 2.0 with three
     * states gives [0, 0, 1]), and no evidence gives all 1.
     */
    public final void fillStates(double[] states, int time) {
        EvidenceType type;
        if((type = this.getType(time)) == EvidenceType.SOFT) {
            System.arraycopy(softValues[time], 0, states, 0, variable.getStates().size());
        } else if(type == EvidenceType.HARD) {
            int state = (int)hardValues[time].doubleValue();

            for(int i = 0; i < variable.getStates().size(); ++i) {
                states[i] = i == state ? 1.0D : 0.0D;
            }
        } else {
            for(int i = 0; i < variable.getStates().size(); ++i) {
                states[i] = 1.0D;
            }
        }

    }

    private void ensureCapacity(int newLength) {
        if(hardValues.length < newLength) {
            Double[] newHard = new Double[newLength];
            double[][] newSoft = new double[newLength][];

            for(int i = 0; i < hardValues.length; ++i) {
                newHard[i] = hardValues[i];
                newSoft[i] = softValues[i];
            }

            hardValues = newHard;
            softValues = newSoft;
        }

    }

    /**
     * Copies count hard values, starting at slot time, into items from position index, with soft
     * slots read as null; it throws if the range goes past the current capacity.
     */
    public final void copyHardRange(Double[] items, int index, int time, int count) {
        int endIndex = index + count;
        int i = time;

        if(time + count > hardValues.length) {
            throw new IllegalStateException(String.format("Request exceeds the maximum temporal evidence for variable [%s].", variable));
        }
        for(int j = index; j < endIndex; ++i) {
            items[j] = hardValues[i];
            ++j;
        }

    }

    /**
     * Validates every value before writing any of them, then overwrites the range with hard values
     * and clears the soft ones.
     */
    public final void setHardRange(Double[] items, int index, int time, int count) {
        int endIndex = index + count;

        for(int i = index; i < endIndex; ++i) {
            DefaultEvidence.checkValue(variable, items[i]);
        }

        ensureCapacity(time + count);
        int i = time;
        for(int j = index; j < endIndex; ++j) {
            if(hardValues[i] != null || softValues[i] != null) {
                --evidenceCount;
            }

            Double value = items[j];
            hardValues[i] = value;
            softValues[i] = null;
            if(value != null) {
                ++evidenceCount;
            }
            ++i;
        }

        // lastIndex is recomputed by a full scan from the end, because null values in the range
        // may have cleared the previous last slot.
        lastIndex = null;

        for(int last = hardValues.length - 1; last >= 0; --last) {
            if(hardValues[last] != null || softValues[last] != null) {
                lastIndex = last;
                break;
            }
        }
    }

    public final Integer getLastIndex() {
        return lastIndex;
    }
}
