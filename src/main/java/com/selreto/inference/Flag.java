/*
 * A mutable boolean holder that starts false.
 */
package com.selreto.inference;

final class Flag {
    public boolean flag = false;
}
