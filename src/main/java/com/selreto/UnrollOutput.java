package com.selreto;

import java.util.Map;

/** Represents the result of unrolling a Dynamic Bayesian network into a fixed length temporal network.
 * To locate the slice variable for a unrolled variable see {@link #getDbnVariable getDbnVariable}.
 * To locate the unrolled variable for a DBN variable and time t see {@link #getUnrolledVariable getUnrolledVariable}.
*/
public final class UnrollOutput
{
	/**
	 * toUnrolledMap gives, for each DBN node, the index in the unrolled node list of its single
	 * copy, or of its slice 0 copy if it is temporal. toDbnMap maps every unrolled node back to
	 * its DBN node. unrolledTime has entries only for temporal copies.
	 */
	private Network dbn;
	private Network unrolled;
	private Map<Node, Integer> toUnrolledMap;
	private Map<Node, Node> toDbnMap;
	private Map<Node, Integer> unrolledTime;
	
	private int sliceCount;

	/** Gets the input dynamic (temporal) network. *
	 * */
	public final Network getDbn() 
	{
		return dbn;
	}

	/** Gets the output unrolled network. *
	 * */
	public final Network getUnrolled() 
	{
		return unrolled;
	}

	/** Gets the number of time slices in the unrolled network. *
	 * */
	public final int getSliceCount()
	{
		return sliceCount;
	}


	/**
	 * The maps are stored as given; they are not copied.
	 */
	UnrollOutput(Network dbn,
		Network unrolled,
		Map<Node, Integer> toUnrolledMap,
		Map<Node, Node> toDbnMap,
		Map<Node, Integer> unrolledTime,
		int sliceCount)
	{
		this.dbn = dbn;
		this.unrolled = unrolled;
		this.toUnrolledMap = toUnrolledMap;
		this.toDbnMap = toDbnMap;
		this.unrolledTime = unrolledTime;
		this.sliceCount = sliceCount;
	}

	/** Returns the DBN representation of an unrolled variable in the fixed network.
	 * @param unrolledVariable The fixed network variable.  Must not be null.
	 * @return A variable in the DBN and time t associated with a given variable in the fixed network.
	 * */
	public final VariableTime getDbnVariable(final Variable unrolledVariable)
	{
		if(unrolledVariable == null)
		{
			throw new NullPointerException("unrolledVariable");
		}
		NodeTime dbnNodeTime;
		if(unrolledVariable.getNode() == null)
		{
			throw new IllegalArgumentException("variable does not belong to a node");
		}
		else
		{
			dbnNodeTime = getDbnNode(unrolledVariable.getNode());
		}

		// The variable's position within its node picks the variable at the same position in the
		// DBN node. This relies on copies keeping the variable order.
		final int vindex = unrolledVariable.getNode().getVariables().indexOf(unrolledVariable);
		final Variable dbnVariable = dbnNodeTime.getNode().getVariables().get(vindex);

		return new VariableTime(dbnVariable, dbnNodeTime.getTime());

	}

	/** Returns the DBN representation of an unrolled node in the fixed network.
	 * @param unrolledNode The fixed network node.  Must not be null.
	 * @return A node in the DBN and time t associated with a given node in the fixed network.
	 * */
	public final NodeTime getDbnNode(final Node unrolledNode)
	{
		if(unrolledNode == null)
		{
			throw new NullPointerException("unrolledNode");
		}
		// This is an identity comparison, so the node must belong to this exact unrolled network
		// instance.
		if(unrolledNode.getNetwork() != unrolled)
		{
			throw new IllegalStateException("Node does not belong to the unrolled network.");
		}

		final NodeTime nodeTime = new NodeTime();

		final Node dbnNode = toDbnMap.get(unrolledNode);

		nodeTime.setNode(dbnNode);
		// Nodes copied from non-temporal DBN nodes have no entry in unrolledTime, so their time is
		// null.
		nodeTime.setTime(unrolledTime.get(unrolledNode));

		return nodeTime;
	}

	/** Returns a node in the fixed network based on a given DBN node and time.
	 * @param dbnNode The node in the DBN.
	 * @param time The time t in slice t associated with the node. If the node does not have a time or the time is irrelevant
	 * ( i.e. it is terminal ) then the value should be null. If supplied, the value must be greater than or equal to zero
	 * and less than the number of slices in the unrolled output.
	 * @return The node in the fixed network associated with a DBN node and time t.
	 * */
	public final Node getUnrolledNode(final Node dbnNode, final Integer time)
	{
		if(dbnNode == null)
		{
			throw new NullPointerException("unrolledNode");
		}
		if(dbnNode.getNetwork() != dbn)
		{
			throw new IllegalStateException("Node does not belong to the dynamic network.");
		}
		if(time != null)
		{
			if(time < 0)
			{
				throw new IllegalArgumentException("Time cannot be negative");
			}

			if(time >= sliceCount)
			{
				throw new IllegalArgumentException("Time must be greater than or equal to zero and less than the slice count.");
			}
		}

		// Unboxing this requires every DBN node to have an entry, which unrolling adds for all
		// nodes.
		final int ui = toUnrolledMap.get(dbnNode);

		int index;
		
		if(time == null)
		{
			// With no time given, this returns the single copy of a non-temporal node, or the
			// slice 0 copy of a temporal node.
			index = ui;
		}
		else
		{
			// A temporal node's copies were added one after another in slice order. For example,
			// if slice 0 is at index 5, then time 2 gives index 7.
			index = ui + time;
		}

		return unrolled.getNodes().get(index);
	}


	/** Returns a variable in the fixed network based on a given DBN variable and time.
	 * @param dbnVariable The variable in the DBN.
	 * @param time The time t in slice t associated with the variable. If the variable does not have a time then the value should be null.
	  * If supplied, the value must be greater than or equal to zero and less than the number of slices in the unrolled output.
	 * @return The variable in the fixed network associated with a DBN variable and time t.
	 * */
	public final Variable getUnrolledVariable(final Variable dbnVariable, final Integer time)
	{
		if(dbnVariable == null)
		{
			throw new NullPointerException("dbnVariable");
		}
		Node node;
		if(dbnVariable.getNode() == null)
		{
			throw new IllegalArgumentException("variable does not belong to a node");
		}
		else
		{
			node = getUnrolledNode(dbnVariable.getNode(), time);
		}

		// The variable's index within its node is used to pick the same position in the unrolled
		// copy.
		Variable variable = node.getVariables().get(dbnVariable.getNode().getVariables().indexOf(dbnVariable));
		return variable;
	}

	/** Defines a node and t value*/
	public static final class NodeTime
	{
		private Node node;
		private Integer time;

		NodeTime()
		{
		}

		/** Gets the node. 
		 * @return The node associated with this NodeTime.
		*/
		public final Node getNode()
		{
			return this.node;
		}

		final void setNode(Node value)
		{
			this.node = value;
		}


		/** Gets the unrolled future slice index (t) or null if the node is not unrolled or if the time is not relevant
		*  (i.e. the node is terminal). */
		public final Integer getTime()
		{
			return this.time;
		}

		final void setTime(Integer value)
		{
			this.time = value;
		}
	}

	/** Defines a variable and t value.*/
	public static final class VariableTime
	{
		private Variable variable;
		private Integer time;

		VariableTime()
		{
		}

		VariableTime(Variable variable, Integer time)
		{
			this.variable = variable;
			this.time = time;
		}


		/** Gets the variable.
		 * @return The associated variable.*/
		public final Variable getVariable()
		{
			return this.variable;
		}


		/** Gets the unrolled future slice index (t) or null if the node is not unrolled or if the time is not relevant
		*  (i.e. the node is contemporal or terminal). */
		public final Integer getTime()
		{
			return this.time;
		}
	}
}
