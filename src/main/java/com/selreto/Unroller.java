/*
 * Builds a fixed-length network from a dynamic one: each non-temporal node is copied once, each
 * temporal node is copied sliceCount times, links are expanded per slice, and distributions are
 * copied slice by slice. toUnrolledMap holds, for each DBN node, the index of its first or only
 * copy in the unrolled node list, and the code relies on the copy for slice t sitting at that
 * index plus t. toDbnMap and unrolledTime map each copy back to its source node and slice.
 * copyDistributionValues and getSliceVariables use this layout to turn a DBN variable at a
 * relative time into the variable of a concrete slice copy.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a Dynamic (Temporal) Bayesian Network to a fixed length temporal network.
 */
public final class Unroller
{
	/**
	 * Prevents instantiation, since the class offers only the static unroll method.
	 */
	private Unroller()
	{
	}

	/**
	 * Unrolls the Dynamic Bayesian network.
	 * @param network The Dynamic Bayesian network to unroll. Must not be null.
	 * @param sliceCount The number of time slices in the output network. Must be greater than or equal to 1.
	 * @param options Options used to customise the output of unrolling. Must not be null.
	 * @return An unrolled fixed length network, together with associated mappings between the
	 * Dynamic Bayesian network and the unrolled network.
	 */
	public static UnrollOutput unroll(Network network, int sliceCount, UnrollOptions options)
	{
		if (network == null)
		{
			throw new NullPointerException("network");
		}
		if (sliceCount <= 0)
		{
			throw new IllegalArgumentException("sliceCount: Value must be greater than or equal to 1");
		}
		if (options == null)
		{
			throw new NullPointerException("options");
		}

		final Map<Node, Integer> toUnrolledMap = new HashMap<Node, Integer>();
		final Map<Node, Node> toDbnMap = new HashMap<Node, Node>();
		final Map<Node, Integer> unrolledTime = new HashMap<Node, Integer>();

		final Network unrolled = new Network(network.getName());
		unrolled.setDescription(network.getDescription());

		final NetworkNodeCollection nodes = network.getNodes();
		final List<Node> dbnNodes = new ArrayList<Node>();

		// minX and maxX track the horizontal extent of all temporal nodes; the first flag seeds
		// both from the first temporal node so their starting zeros do not widen the range.
		double minX = 0,maxX = 0;
		boolean first = true;

		// First pass: non-temporal nodes are copied right away, so they take the lowest indices,
		// while temporal nodes are set aside until the slice width is known.
		for (int i = 0; i < nodes.size(); i++)
		{
			Node node = nodes.get(i);
			if (node.getTemporalType() == TemporalType.TEMPORAL)
			{
				dbnNodes.add(node);

				double nodeWidth;
				// The width override only affects the extent used for slice spacing; the copies
				// keep their own bounds.
				if(options.getNodeWidthOverride() != null)
				{
					nodeWidth = options.getNodeWidthOverride();
				}
				else
				{
					nodeWidth = node.getBounds().getWidth();
				}
				
				if(first)
				{
					first = false;
					minX = node.getBounds().getX();
					maxX = node.getBounds().getX() + nodeWidth;
				}
				else
				{
					maxX = Math.max(maxX,node.getBounds().getX() + nodeWidth);
					minX = Math.min(minX, node.getBounds().getX());
				}

			}
			else
			{
				Node copy = node.copy();

				unrolled.getNodes().add(copy);

				toUnrolledMap.put(node, copy.getIndex());
				toDbnMap.put(copy, node);
			}
		}

		// Horizontal shift per slice; for example, temporal nodes spanning x from 100 to 300 with
		// a slice gap of 50 give nx = 250, so slice 2 copies move right by 500.
		double nx = maxX - minX + options.getSliceGap();

		// for each temporal node, create as many copies as required depending on
		// the number of slices
		for (Node dbnNode : dbnNodes)
		{
			for (int ti = 0; ti < sliceCount; ti++)
			{
				// True for a node with exactly one variable whose name equals the node name (both
				// null also counts) while the network-wide sync flag is on; such a copy gets the
				// (t=ti) suffix on its node name only, while other copies also get it on every
				// variable.
				final boolean isSyncVariable =
								dbnNode.getVariables().size() == 1 &&
												(dbnNode.getName() == null ? dbnNode.getVariables().get(0).getName() == null
																: dbnNode.getName().equals(dbnNode.getVariables().get(0).getName())) && Network.getSyncNodeVariableName();
				
				Node copy = dbnNode.copy();

				// Copies become contemporal so the unrolled network holds no temporal nodes; the
				// link pass below checks the DBN nodes' types, not the copies'.
				copy.setTemporalType(TemporalType.CONTEMPORAL);

				copy.setName(copy.getName() + " (t=" + ti + ")");

				// increment bounds
				copy.setBounds(
								new Bounds(copy.getBounds().getX() + (nx * ti), copy.getBounds().getY(), copy.getBounds().getWidth(), copy.getBounds().getHeight()));

				// append (t=ti) to variables in this copy.
				if(!isSyncVariable)
				{
					for (int i = 0; i < copy.getVariables().size(); i++)
					{
						copy.getVariables().get(i).setName(copy.getVariables().get(i).getName() + " (t=" + ti + ")");
					}
				}

				unrolled.getNodes().add(copy);

				// Only the slice 0 index is recorded, and later slices are found by adding ti, so
				// the copies of one node must stay contiguous.
				if (ti == 0)
				{
					toUnrolledMap.put(dbnNode, copy.getIndex());
				}


				toDbnMap.put(copy, dbnNode);

				unrolledTime.put(copy, ti);
			}
		}

		for (Link dbnLink : network.getLinks())
		{
			Node dbnFrom = dbnLink.getFrom();
			Node dbnTo = dbnLink.getTo();

			// For temporal nodes both lookups give the slice 0 index; for the others they give the
			// index of the single copy.
			int from = toUnrolledMap.get(dbnFrom);
			int to = toUnrolledMap.get(dbnTo);

			// Only the last slice feeds a terminal node; with from = 4 and sliceCount = 3 the
			// parent is the node at index 6.
			if (dbnFrom.getTemporalType() == TemporalType.TEMPORAL && dbnTo.getTemporalType() == TemporalType.TERMINAL)
			{
				// already have one copy of a terminal node
				unrolled.getLinks().add(
								new Link(unrolled.getNodes().get(from + sliceCount - 1), unrolled.getNodes().get(to)));

			}
			else if (dbnFrom.getTemporalType() == TemporalType.CONTEMPORAL && dbnTo.getTemporalType() == TemporalType.TEMPORAL)
			{
				// link each next time slice node to the source conditioning
				// node
				Node fromNode = unrolled.getNodes().get(from);

				// A contemporal parent has one copy, which conditions the copy of the temporal
				// child in every slice.
				for (int ti = 0; ti < sliceCount; ti++)
				{
					unrolled.getLinks().add(new Link(fromNode, unrolled.getNodes().get(to + ti)));
				}
			}
			else if (dbnFrom.getTemporalType() == TemporalType.TEMPORAL && dbnTo.getTemporalType() == TemporalType.TEMPORAL)
			{
				// link temporal nodes between all time slices based on temporalOrder
				int temporalOrder = dbnLink.getTemporalOrder();

				// Links slice ti to slice ti + temporalOrder and drops links that would pass the
				// last slice; with sliceCount 3 and order 1 this gives 0→1 and 1→2 only.
				for (int ti = 0; ti < sliceCount; ti++)
				{
					if ((ti + temporalOrder) < sliceCount)
					{
						// link to the temporal node temporalOrder slices later
						unrolled.getLinks().add(
										new Link(unrolled.getNodes().get(from + ti), unrolled.getNodes().get(
														to + ti + temporalOrder)));
					}
				}
			}
			else
			{
				// Any other type combination links the two recorded indices once.
				unrolled.getLinks().add(new Link(unrolled.getNodes().get(from), unrolled.getNodes().get(to)));
			}
		}

		// copy the distribution of the DBN node for time t to the corresponding
		// node in the unrolled network.
		for (Node unrolledNode : unrolled.getNodes())
		{
			final Distribution dist = unrolledNode.newDistribution();

			Node dbnNode = toDbnMap.get(unrolledNode);
			// Gives this copy's slice number, which is 0 for nodes copied only once; terminal
			// nodes are then moved to the last slice.
			int ti = unrolledNode.getIndex() - toUnrolledMap.get(dbnNode);
			if (dbnNode.getTemporalType() == TemporalType.TERMINAL)
			{
				// assume reference to last slice value
				ti = sliceCount - 1;
			}

			// Picks the DBN distribution for that slice; when none exists the node keeps no
			// distribution, which the validation below tolerates through
			// setAllowNullDistributions.
			final Distribution dbnDist = dbnNode.getDistributions().findForTime(ti);

			if (dbnDist == null)
			{
				continue;
			}

			copyDistributionValues(toUnrolledMap, unrolled, dist, ti, dbnDist);

			unrolledNode.setDistribution(dist);
		}

		final ValidationOptions validationOptions = new ValidationOptions();
		validationOptions.setAllowNullDistributions(true);

		unrolled.validate(validationOptions);

		return new UnrollOutput(network, unrolled, toUnrolledMap, toDbnMap, unrolledTime, sliceCount);

	}

	/**
	 * Copies the values of one DBN distribution into a slice node's new distribution, using the
	 * CLGaussian path for conditional linear Gaussian sources and a plain table copy otherwise.
	 */
	private static void copyDistributionValues(Map<Node, Integer> toUnrolledMap, Network unrolled, Distribution dist,
					int t, Distribution dbnDist)
	{
		CLGaussian clg = null;

		if (dbnDist instanceof CLGaussian)
		{
			clg = (CLGaussian) dbnDist;
		}

		CLGaussian clgDist = null;

		// The destination type is only checked when the source is a CLGaussian, because a mismatch
		// would leave means, covariances and weights uncopied.
		if (clg != null)
		{
			if (dist instanceof CLGaussian)
			{
				clgDist = (CLGaussian) dist;
			}

			if (clgDist == null)
			{
				throw new IllegalStateException("Source distribution is Gaussian but destination is not");
			}
		}

		if (clgDist != null)
		{
			// get indexes separately
			final Variable[] distChVariables = getSliceVariables(
							clg.getSortedContinuousHead(), toUnrolledMap, unrolled, t);
			final VariableMap distChIterator = new VariableMap(
							clgDist.getSortedContinuousHead(), Arrays.asList(distChVariables), null);

			final Variable[] distCtVariables = getSliceVariables(
							clg.getSortedContinuousTail(), toUnrolledMap, unrolled, t);
			final VariableMap distCtIterator = new VariableMap(
							clgDist.getSortedContinuousTail(), Arrays.asList(distCtVariables), null);

			final Variable[] distParentVariables = getSliceVariables(
							dbnDist.getTable().getSortedVariables(), toUnrolledMap, unrolled, t);
			final TableIterator distTableIterator = new TableIterator(dist.getTable(), Arrays.asList(distParentVariables), null);

			final Table dbnTable = dbnDist.getTable();
			final int rowCount = dbnDist.getTable().size();
			final int countCH = distChVariables.length;
			final int countCT = distCtVariables.length;

			// Walks the source rows in their own order while distTableIterator, built over the
			// matching slice variables, advances in step, so each value lands in the destination
			// row for the same state combination; rni is that row, used for the Gaussian
			// parameters.
			for (int rdi = 0; rdi < rowCount; rdi++, distTableIterator.increment())
			{
				distTableIterator.setValue(dbnTable.get(rdi));

				final int rni = distTableIterator.getRow();

				for (int c = 0; c < countCH; ++c)
				{
					final int cc = distChIterator.get(c);
					clgDist.setMean(rni, cc, clg.getMean(rdi, c));

					// ca starts at c, so only the diagonal and one triangle of each covariance
					// matrix are read from the source.
					for (int ca = c; ca < countCH; ++ca)
					{
						final int vv = distChIterator.get(ca);
						clgDist.setCovariance(rni, cc, vv, clg.getCovariance(rdi, c, ca));
					}

					for (int cb = 0; cb < countCT; ++cb)
					{
						final int vv = distCtIterator.get(cb);
						clgDist.setWeight(rni, cc, vv, clg.getWeight(rdi, c, cb));
					}
				}
			}

		}
		else
		{
			final Variable[] distVariables = getSliceVariables(
							dbnDist.getSortedVariables(), toUnrolledMap, unrolled, t);
			final Table dbnTable = dbnDist.getTable();
			final TableIterator distTableIterator = new TableIterator(dist.getTable(), Arrays.asList(distVariables), null);
			final int rowCount = dbnDist.getTable().size();
			// Same row pairing as the Gaussian path, but only the table values are moved.
			for (int rdi = 0; rdi < rowCount; ++rdi, distTableIterator.increment())
			{
				distTableIterator.setValue(dbnTable.get(rdi));
			}

		}
	}

	/**
	 * Resolves each context variable to the same-position variable in the matching slice copy: no
	 * time means offset 0, otherwise t plus the relative time, so t = 2 with time -1 reads the
	 * copy at unrolledIndex + 1.
	 */
	private static Variable[] getSliceVariables(VariableContextCollection contextVariables,
					Map<Node, Integer> toUnrolledMap, Network unrolled, int t)
	{
		int lim = contextVariables.size();
		final Variable[] variables = new Variable[lim];

		for (int i = 0; i < lim; i++)
		{
			VariableContext vc = contextVariables.get(i);
			Variable v = vc.getVariable();

			int ti;
			if (vc.getTime() == null)
			{
				ti = 0;
			}
			else
			{
				ti = t + vc.getTime();
			}

			Node dbnNode = v.getNode();
			int unrolledIndex = toUnrolledMap.get(dbnNode);

			Node node = unrolled.getNodes().get(unrolledIndex + ti);
			int vindex = dbnNode.getVariables().indexOf(v);
			Variable sliceVariable = node.getVariables().get(vindex);
			variables[i] = sliceVariable;
		}
		return variables;
	}
}
