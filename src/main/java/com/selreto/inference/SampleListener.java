/*
 * Callback receiving each sample through emitSample and a count through emitCount.
 */
package com.selreto.inference;

interface SampleListener
{
    void emitSample(NodeSets nodeSets, boolean fast, ItemCallback<Integer> valueFor);

    void emitCount(int count);
}
