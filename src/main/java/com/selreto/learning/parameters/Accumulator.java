/*
 * Mutable holder for one double value, read and updated through its public field.
 */
package com.selreto.learning.parameters;

final class Accumulator {
    public double value;
  }
