/*
 * List node holding a value, its links and its owner; getPrevious and getNext return null at the
 * list ends, where the circular links wrap around head, the last node.
 */
package com.selreto.inference;

final class IntrusiveListNode<T> {
	public IntrusiveListNode(T value)
	{
		this.value = value;
	}

	T value;

	IntrusiveList<T> list;
	IntrusiveListNode<T> previous, next;

	final void detach()
	{
		list = null;
		previous = null;
		next = null;
	}

	public final IntrusiveListNode<T> getPrevious()
	{
		return previous != null && previous != list.head ? previous : null;
	}

	public final IntrusiveListNode<T> getNext()
	{
		return next != null && this != list.head ? next : null;
	}
}
