/*
 * Tree node for message passing with a distribution, parent and children; MessagePassing throws on
 * unsupported nodes and skips the division step for fixed ones.
 */
package com.selreto.inference;

import com.selreto.Distribution;

final class MessageNode {
	public Distribution distribution;
	public MessageNode[] children;
	public MessageNode parent;

	public boolean unsupported;

	public boolean fixed;

	@Override
	public final String toString() {
		return distribution.toString();
	}

}
