/*
 * Declares five constants with no fields or methods attached to them.
 */
package com.selreto.learning.structure;

enum OrientationRule {
    ORIENTATE_NON_COLLIDER,

    AVOID_RAT_RUN_CYCLE,

    AVOID_SPLIT_TRIANGLE_CYCLE,

    RULE4,

    RANDOM
    ;
}
