/*
 * Anything carrying a weight, as StateDistribution rows do for statistics.
 */
package com.selreto.learning.parameters;

interface Weighted {

    double getWeight();

}
