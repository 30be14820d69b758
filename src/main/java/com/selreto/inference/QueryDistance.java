/*
 * Enumerates two query distance options, NONE and K_L_DIVERGENCE.
 */
package com.selreto.inference;

public enum QueryDistance
{
    NONE, 
    K_L_DIVERGENCE;
}
