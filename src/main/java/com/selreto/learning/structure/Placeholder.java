/*
 * Empty final class with no members or behaviour of its own.
 */
package com.selreto.learning.structure;

final class Placeholder
{
}
