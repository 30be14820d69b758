package com.selreto;

    /** Specifies which inference propagation method should be used in a join tree. */
    public enum PropagationMethod 
    {
        /**
         * The "sum" method.
         */
        SUM,

        /**
         * The "max" method - this is the same as "sum" except that marginalization in discrete nodes is done by max-propagation, rather
         * than sum-propagation, so that most probable explanation (MPE) states are inferred.
         */
        MAX
    }
