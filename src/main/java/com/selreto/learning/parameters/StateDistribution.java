/*
 * Weighted vector of possibly missing values, read by index or whole.
 */
package com.selreto.learning.parameters;

interface StateDistribution extends Weighted {

    int getSize();

    Double getValue(int i);

    Double[] getValues();

}
