package com.selreto;

/**
 * Represents a key used by a collection of distributions.
 */
public final class NodeDistributionKey implements Comparable<NodeDistributionKey> {
	
	private int order;
	private Node relatedNode;
	/**
	 * Temporal order 0 and no related node.
	 */
	private static NodeDistributionKey defaultKey = new NodeDistributionKey();
	
	/**
	 * Creates an empty instance of this class.
	 */
	public NodeDistributionKey() {
	}
	
	/**
	 * Creates an instance of this class with the specified temporal order.
	 */
	public NodeDistributionKey(int order) {
		this.order = order;
		this.relatedNode = null;
	}
	
	/**
	 * Gets the default key.
	 */
	public static NodeDistributionKey getDefault() {
		return defaultKey;
	}
	
	/**
	 * Creates an instance of this class with the specified related node and temporal order zero.
	 */
	public NodeDistributionKey(Node relatedNode) {
		this.order = 0;
		this.relatedNode = relatedNode;
	}
		
	/**
	 * Creates an instance of this class with the specified temporal order and related node.
	 */
	public NodeDistributionKey(int order, Node relatedNode) {
		this.order = order;
		this.relatedNode = relatedNode;
	}
	
	/**
	 * Gets the temporal order for the distribution.
	 */
	public final int getOrder() {
		return order;
	}

	/**
	 * Gets the related node for a noisy distribution.
	 */
	public final Node getRelatedNode() {
		return relatedNode;
	}

	/**
	 * Gets the hashcode for this key.
	 */
	@Override
	public final int hashCode() {
		
		// Node does not override hashCode, so this uses the node's identity hash. That matches
		// equals, which compares nodes with ==. For example, order 2 and no node gives hash 2.
		int hashCode = this.order;
		if (relatedNode!=null) {
			hashCode += relatedNode.hashCode();
		}
		return hashCode;
	}
	
	/**
	 * Gets whether a key is equal to another key.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof NodeDistributionKey) {
			if (this.equals((NodeDistributionKey)obj)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets whether a key is equal to another key.
	 */
	public final boolean equals(NodeDistributionKey other) {
		// Keys are equal only for the same order and the same node instance; two null nodes also
		// match.
		if (this.order==other.order) {
			if (this.relatedNode == other.relatedNode) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	@Override
	public final int compareTo(NodeDistributionKey other) {
		// Sorts by order first. Within an order, a key with no node comes first, then keys are
		// sorted by node index.
		if (order!=other.order) {
			return Integer.valueOf(this.order).compareTo(other.order);
		}
		if (relatedNode==null && other.relatedNode==null) {
			return 0;
		} else if (relatedNode==null && other.relatedNode!=null) {
			return -1;
		} else if (relatedNode!=null && other.relatedNode==null) {
			return 1;
		} else {
			// Keys from two different networks throw. If either node has no network, the indices
			// are compared anyway, and such a node has index -1.
			if (relatedNode.getNetwork()!=null && other.getRelatedNode().getNetwork()!=null && relatedNode.getNetwork()!=other.getRelatedNode().getNetwork()) {
				throw new IllegalStateException("Distribution keys with related nodes from different networks cannot be compared");
			}
			return Integer.valueOf(relatedNode.getIndex()).compareTo(other.relatedNode.getIndex());
		}
	}
}
