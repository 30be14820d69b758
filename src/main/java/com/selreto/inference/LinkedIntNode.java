/*
 * Singly linked list node holding an int value and a link to the next node.
 */
package com.selreto.inference;

final class LinkedIntNode
{
    public int value;
    public LinkedIntNode next;

    public LinkedIntNode(int value, LinkedIntNode next)
    {
        this.value = value;
        this.next = next;
    }
}
