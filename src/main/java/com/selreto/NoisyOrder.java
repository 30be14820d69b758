package com.selreto;

    /** Defines how parental state orders must be arranged for noisy distributions such as Noisy Max. */
    public enum NoisyOrder 
    {
        /** The zero-to-n states in natural order starting with the zero'th stated and finishing with the n'th state. */
        ASCENDING,

        /** The n-to-zero states in reverse natural order starting with the n'th stated and finishing with the zero'th state. */
        DESCENDING        
    }
