/*
 * Circular doubly linked list whose nodes carry their own links and owning list, so insertion and
 * removal take constant time without searching. head points at the last node and head.next at the
 * first; a single node links to itself. Each insertion requires a node that belongs to no list,
 * and each positional call requires a reference node owned by this list. A failed check throws
 * IllegalStateException, or NullPointerException for null.
 */
package com.selreto.inference;

final class IntrusiveList<T>
{
    int count;

    public IntrusiveList()
    {

    }

    /**
     * No head update is needed: before the first node the previous node is head, so the new node
     * becomes first while head stays last.
     */
    public final void insertBefore(IntrusiveListNode<T> existingNode, IntrusiveListNode<T> node)
    {
        checkOwner(existingNode);
        checkDetached(node);

        // link the node after the existing node's previous node
        linkAfter(existingNode.previous, node);

        node.list = this;
    }

    public final void insertAfter(IntrusiveListNode<T> existingNode, IntrusiveListNode<T> node)
    {
        checkOwner(existingNode);
        checkDetached(node);

        // link the node after the existing node
        linkAfter(existingNode, node);

        node.list = this;

        // keep head on the last node
        if (existingNode == head)
        {
            head = node;
        }
    }

    /*Linked list node we're appending to (or <c>null</c> if list is empty).*/
    IntrusiveListNode<T> head;

    public final void addLast(IntrusiveListNode<T> node)
    {
        checkDetached(node);

        if (head == null)
        {
            initializeEmpty(node);
        }
        else
        {
            linkAfter(head, node);
            head = node;
        }

        node.list = this;
    }

    /**
     * Linking right after head, the last node, makes the node first in circular order while head
     * stays put.
     */
    public final void addFirst(IntrusiveListNode<T> node)
    {
        checkDetached(node);

        if (head == null)
        {
            initializeEmpty(node);
        }
        else
        {
            linkAfter(head, node);
        }

        node.list = this;
    }

    private void linkAfter(IntrusiveListNode<T> existingNode, IntrusiveListNode<T> node)
    {
        node.previous = existingNode;
        node.next = existingNode.next;

        existingNode.next.previous = node;

        existingNode.next = node;

        count++;
    }

    private void initializeEmpty(IntrusiveListNode<T> node)
    {
        node.previous = node;
        node.next = node;
        head = node;

        count++;
    }

    public final void remove(IntrusiveListNode<T> node)
    {
        checkOwner(node);

        // A node linked to itself is the only one, so the list empties; removing the last node
        // moves head back to its predecessor.
        if (node.previous == node) {
            head = null;
        } else {
            node.previous.next = node.next;
            node.next.previous = node.previous;

            if (head == node) {
                head = node.previous;
            }
        }

        node.detach();

        count--;
    }

    private static void checkDetached(IntrusiveListNode node)
    {
        if (node == null)
        {
            throw new NullPointerException("node");
        }

        if (node.list != null)
        {
            throw new IllegalStateException("LinkedListNode is attached");
        }
    }

    private void checkOwner(IntrusiveListNode<T> node)
    {
        if (node == null)
        {
            throw new NullPointerException("node");
        }

        if (node.list != this)
        {
            throw new IllegalStateException("External LinkedListNode");
        }
    }
}
