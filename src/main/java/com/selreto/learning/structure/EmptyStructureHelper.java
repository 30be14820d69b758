/*
 * Final class with no fields, no methods and no explicit constructor.
 */
package com.selreto.learning.structure;

final class EmptyStructureHelper {
}
