/*
 * Holds values in a doubly linked ring of CircularNode objects. size counts the nodes added, and
 * nothing here removes them.
 */
package com.selreto.learning.structure;

final class CircularList<T>
{
    int size;
    CircularNode<T> head;
    
    public CircularList() { }
    
    public final CircularNode<T> add(T value)
    {
        CircularNode<T> node = new CircularNode<T>(this,value);
        
        if (this.head==null)
        {
            // A lone node links to itself in both directions, so next and previous stay non-null
            // for every node in the ring.
            head = node;
            head.next = head;
            head.previous = head;
        }
        else
        {
            // insert before
            CircularNode<T> nodeAfter = this.head;
            // Splicing in just before head makes the new node the ring's tail. For example, after
            // adding A, B and C, head is A and A.previous is C.
            CircularNode<T> nodeBefore = head.previous;
            
            node.next = nodeAfter;
            node.previous = nodeBefore;
            nodeBefore.next = node;
            nodeAfter.previous = node;
        }
        this.size += 1;
        return node;
    }    
}
