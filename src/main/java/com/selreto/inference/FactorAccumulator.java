/*
 * Multiplies node distributions, one node per call, into a running list of factors, and tracks a
 * scalar product and its log as the log-likelihood. multiplyNode instantiates the node's
 * distribution, or the one chosen for the given time, against the evidence. It can reuse or store
 * the result in a shared FactorCache. It then folds a scalar factor into the product, merges the
 * new factor into the last factor when one table covers the other's variables, or appends it.
 * Merged tables are renormalized, and their scale joins the totals.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Node;
import com.selreto.NodeDistributions;
import com.selreto.NodeVariableCollection;
import com.selreto.TemporalType;
import com.selreto.Variable;

final class FactorAccumulator {

	private DistributionList factors = new DistributionList(2);

	private double product = 1.0;

	private double logLikelihood;

	public final double getLogLikelihood() {
		return logLikelihood;
	}

	private Evidence evidence;

	private FactorCache cache;

	private int sampleIndex;

	public FactorAccumulator(Evidence evidence, FactorCache cache, int sampleIndex) {
		this.cache = cache;
		this.evidence = evidence;
		this.sampleIndex = sampleIndex;
	}

	public final void copyFactors(Distribution[] output) {
		for (int i = 0; i < factors.count; i++) {
			output[i] = factors.items[i];
		}
	}

	public final Distribution getFactor(int index) {
		return factors.items[index];
	}

	public final int getFactorCount() {
		return factors.count;
	}

	/**
	 * Does nothing when addFactor is false; throws InvalidNetworkException if the node has no
	 * distribution or has a variable with zero states.
	 */
	public final void multiplyNode(Node node, Integer time, boolean addFactor) {

		if (!addFactor) {
			return;
		}

		Distribution distribution = node.getDistribution();

		if (node.getDistribution() == null) {
			throw new InvalidNetworkException(
					String.format(
							"Distribution for node [%s] unspecified.",
							node.getName()
					)
			);
		}

		NodeVariableCollection variables = node.getVariables();

		for (int i = 0, count = variables.size(); i < count; i++) {
			Variable variable = variables.get(i);
			if (variable.getStates().size() == 0) {
				throw new InvalidNetworkException(
						String.format(
								"Node [%s] has a variable with zero states.",
								node.getName()
						)
				);
			}
		}

		// Key for non-terminal cache entries, built from node, time and sample index; terminal
		// nodes are keyed by node index alone.
		int xhash = InferenceHelper.nodeIndex(node, time, sampleIndex);

		CachedFactor cached = null;

		// Terminal nodes and nodes with null or zero time live in the entries array, later times
		// in the temporalEntries map, which is probed only when non-empty.
		if (cache != null) {
			if (node.getTemporalType() == TemporalType.TERMINAL) {
				cached = cache.entries[node.getIndex()];
			} else if (time == null || time == 0) {
				cached = cache.entries[xhash];
			} else {
				if (cache.temporalEntries.size() > 0) {
					cached = cache.temporalEntries.get(xhash);
				}
			}
		}

		if (cached == null) {
			cached = new CachedFactor();

			// With a null time the node's own distribution is instantiated with the flag true; the
			// timed branch passes false.
			if (time == null) {

				PairHolder vn = new PairHolder();
				Distribution instanced = InferenceHelper.instantiateEvidence(node, distribution, evidence, time,true, vn);

				double instanceScale = (Double)vn.first;
				double instanceLogScale = (Double)vn.second;

				cached.distribution = instanced;
				cached.scale *= instanceScale;
				cached.logScale += instanceLogScale;
			} else {

				// The distribution found for this time may come from a different temporal order,
				// which the error message reports.
				NodeDistributions.DistributionOrder x = node.getDistributions().findForTimeWithOrder(time);

				Distribution distributionAtTime = x.getDistribution();

				int temporalOrder = x.getTemporalOrder();
				if (distributionAtTime == null) {
					throw new IllegalStateException(
							"A temporal distribution was not specified for node [name: " + node.getName()
									+ ", Index: " + node.getIndex() + "] at t=" + temporalOrder);
				}

				PairHolder va = new PairHolder();
				Distribution instanced = InferenceHelper.instantiateEvidence(node, distributionAtTime, evidence, time, false, va);

				double instanceScale = (Double)va.first;
				double instanceLogScale = (Double)va.second;

				cached.distribution = instanced;
				cached.scale *= instanceScale;
				cached.logScale += instanceLogScale;

				// Move the instanced distribution to this time: a read-only one is copied with the
				// time, a writable one is shifted in place.
				if (cached.distribution.isReadOnly()) {
					cached.distribution = cached.distribution.copy(time);
				} else {
					cached.distribution.timeShift(time);
				}
			}

			if (cache != null) {
				if (cached.distribution.getOwner() == null && !cache.complete) {
					cached.distribution.setLocked(true);
				}

				// Store under the same key that was probed above, so the next call with this node
				// and time reuses it.
				if (node.getTemporalType() == TemporalType.TERMINAL) {
					cache.entries[node.getIndex()] = cached;
				} else if (time == null || time == 0) {
					cache.entries[xhash] = cached;
				} else {
					cache.temporalEntries.put(xhash, cached);
				}
			}
		}

		// The cached scales count on every call, whether the factor was just built or reused.
		logLikelihood += cached.logScale;

		product *= cached.scale;

		// A distribution with no variables is a single number folded straight into the product; a
		// zero value makes the log-likelihood negative infinity.
		if (cached.distribution.getSortedVariables().size() == 0) {
			// weight might be zero at this point
			double value = cached.distribution.getTable().get(0);
			product *= value;
			logLikelihood += Math.log(value);
		} else {

			// try to multiply into what we already have

			Distribution distributionToAdd = cached.distribution;

			Distribution mergeResult = null;

			if (factors.count > 0) {
				Distribution current = factors.items[factors.count - 1];

				// A side counts as promoted when its table has as many sorted variables as the
				// distribution; merging is tried only when at least one side is.
				boolean currentFinitePromoted = distributionToAdd.getTable().getSortedVariables().size() == distributionToAdd.getSortedVariables().size();

				boolean currentPromoted = current.getTable().getSortedVariables().size() == current.getSortedVariables().size();

				if (!(currentFinitePromoted || currentPromoted)) {
					// neither table is promoted, so nothing is merged
				} else {

					Distribution small = null;
					Distribution big = null;

					// The side whose table contains all of the other's sorted variables receives
					// the product; if neither contains the other, the new factor is appended
					// unmerged.
					if (distributionToAdd.getTable().getSortedVariables().containsAll(current.getSortedVariables(), true)) {
						small = distributionToAdd;
						big = current;
					} else if (current.getTable().getSortedVariables().containsAll(distributionToAdd.getSortedVariables(), true)) {
						small = current;
						big = distributionToAdd;
					}

					if (small != null && big != null) {

						// With equal variable counts, write into the side that is not read-only to
						// avoid a copy; a read-only target is still copied before the in-place
						// multiply.
						if (small.getSortedVariables().size() == big.getSortedVariables().size()) {

							if (small.isReadOnly() && !big.isReadOnly()) {
								Distribution tmp = small;
								small = big;
								big = tmp;
							}
						}
						if (small.isReadOnly()) {
							small = small.copy();
						}

						small.getTable().multiplyInPlace(big.getTable());

						mergeResult = small;
					}
				}
			}

			if (mergeResult != null) {

				// The merged table is normalized and its scale and log scale join the totals; the
				// merge result then replaces the last factor instead of being appended.
				PairHolder vn = new PairHolder();
				InferenceHelper.normalizeTableValues(mergeResult.getTable(), vn);

				double normalizeScale = (Double)vn.first;
				double normalizeLogScale = (Double)vn.second;

				product *= normalizeScale;
				logLikelihood += normalizeLogScale;

				// replace what we had before with the merged table
				factors.items[factors.count - 1] = mergeResult;

				distributionToAdd = null;
			}

			if (distributionToAdd != null) {
				factors.add(distributionToAdd);
			}
		}
	}
}
