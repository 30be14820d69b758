package com.selreto;

/** Options used by {@link Unroller#unroll}. */
public final class UnrollOptions {

    private Double nodeWidthOverride;
    private double sliceGap;

    /**
     * The width used for every temporal node when the slices are laid out, or null to use each
     * node's own width. The default is null.
     */
    public Double getNodeWidthOverride() {
        return nodeWidthOverride;
    }

    public void setNodeWidthOverride(Double value) {
        nodeWidthOverride = value;
    }

    /** The horizontal gap between the slices of the unrolled network. The default is 0. */
    public double getSliceGap() {
        return sliceGap;
    }

    public void setSliceGap(double value) {
        sliceGap = value;
    }
}
