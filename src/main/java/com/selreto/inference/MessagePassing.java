/*
 * Passes messages through a tree of MessageNode objects, starting at each root that has no parent.
 * Levels alternate: a node's children are message nodes, and each message node's first child is
 * the next node to update. For each message, the downstream distribution is marginalized into the
 * message. Unless the receiver is fixed, the result is divided by the previous message. The
 * receiver's distribution is then multiplied by it, and the walk recurses from the receiver.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

final class MessagePassing {
	public List<MessageNode> roots = new ArrayList<MessageNode>();
	public List<MessageNode> leaves = new ArrayList<MessageNode>();
	public List<MessageNode> allNodes = new ArrayList<MessageNode>();

	public Double normalizer;

	public final void propagate(PropagationMethod method) {
		for (int i = 0; i < roots.size(); i++) {
			MessageNode r = roots.get(i);

			if (r.parent == null) {
				propagateNode(r, method);
			}
		}
	}

	private void propagateNode(MessageNode downstreamNode, PropagationMethod method) {
		MessageNode[] childNodes = downstreamNode.children;

		for (int i = 0; i < childNodes.length; i++) {
			MessageNode childNode = childNodes[i];

			if (childNode.unsupported) {
				throw new UnsupportedOperationException();
			}

			// Only the first child of a message node receives the message; any other children are
			// not visited here.
			MessageNode upstreamNode = childNode.children[0];

			Distribution phiUnlocked = null;

			if (!upstreamNode.fixed) {
				// keep the current message for the division below; the new one goes into a copy,
				// because a node made of this message alone holds it by reference
				phiUnlocked = childNode.distribution;
				childNode.distribution = phiUnlocked.copy();
			}

			if (childNode.distribution instanceof CLGaussian) {
				// keep only the variables shared with the downstream node
				VariableContextCollection distributionVariables = childNode.distribution.getSortedVariables();
				VariableContextCollection destinationVariables = downstreamNode.distribution.getSortedVariables();

				List<VariableContext> continuousVariables = new ArrayList<VariableContext>(distributionVariables.size());

				boolean anyContinuous = false;

				for (int vcIndex = 0; vcIndex < distributionVariables.size(); vcIndex++) {
					VariableContext vc = distributionVariables.get(vcIndex);
					if (destinationVariables.contains(vc, true)) {
						if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
							anyContinuous = true;
						}

						continuousVariables.add(vc);
					}
				}

				if (!anyContinuous) {
					// no continuous variables remain, so a Table is enough
					childNode.distribution = new Table(continuousVariables, HeadTail.HEAD);
				} else {
					childNode.distribution = new CLGaussian(continuousVariables, HeadTail.HEAD);
				}
			}

			// Unlock the message so that marginalize can overwrite it from the downstream node's
			// distribution.
			childNode.distribution.setLocked(false);
			childNode.distribution.marginalize(downstreamNode.distribution, method);

			// Divide by the previous message kept in phiUnlocked, so only the change is multiplied
			// into the receiver.
			if (!upstreamNode.fixed) {
				Table numerator = childNode.distribution.getTable();
				Table denominator = phiUnlocked.getTable();
				numerator.divideInPlace(denominator);
			}

			// Multiply in place only for a Table message into a writable receiver; otherwise
			// multiply returns a new distribution that replaces the receiver's.
			if (childNode.distribution instanceof Table && !upstreamNode.distribution.isReadOnly()) {
				// multiply in place

				Table numerator = upstreamNode.distribution.getTable();

				numerator.multiplyInPlace(childNode.distribution.getTable());
			} else {
				// perform multiply method call
				Distribution resultDistribution = upstreamNode.distribution.multiply(childNode.distribution);

				// replace distribution
				upstreamNode.distribution = resultDistribution;
			}

			// Recursion depth grows with the height of the tree.
			propagateNode(upstreamNode, method);
		}
	}
}
