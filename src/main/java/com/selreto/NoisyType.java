package com.selreto;

    /** Defines the type of distribution a discrete node will have. */
    public enum NoisyType 
    {
        /** A full conditional probability table. */
        NONE,

        /**
         * A Noisy Max distribution.
         * <p>
         * 
         * May only be used for discrete nodes.
         */
        NOISY_OR_MAX
    }
