/*
 * Ring node holding a value, its owning list and both neighbours. getNext returns null once the
 * next node is the list's head, so a walk that starts at head stops after one pass.
 */
package com.selreto.learning.structure;

final class CircularNode<T>
{
    T value;
    CircularList<T> list;
    CircularNode<T> next;
    CircularNode<T> previous;

    CircularNode(CircularList<T> list, T value)
    {
        this.list = list;
        this.value = value;
    }
    
    public final CircularNode<T> getNext()
    {
        if (this.next==null || this.next==this.list.head)
        {
            return null;
        }
        return this.next;
    }
}
