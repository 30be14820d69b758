/*
 * Builds the sufficient statistics used to learn one distribution's parameters: a counts table
 * over the distribution's sorted discrete variables and, when the distribution is a CLGaussian,
 * weighted statistics for each continuous head variable and for each pair of them. accumulate
 * walks time slices 0..tMax for one evidence case, resolves each variable's time offset, fills the
 * scratch currentStates with hard states and hands the slice weight to distributeWeight. It then
 * calls accumulateHead, which adds observed head values to headStats and pairStats. Boolean arrays
 * record per variable whether it was ever unobserved, missing, observed or hard, and merge sums
 * counts and ORs these flags from another instance built over an identically shaped distribution.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;

import java.util.Arrays;
import java.util.List;

final class SufficientStatistics {

	private Distribution distribution;

	private TableAccessor tableAccessor;
	private double totalWeight;
	/**
	 * Scratch for the current time slice, indexed like the sorted variables; -1 means no hard
	 * state was found for that variable in this slice.
	 */
	private int[] currentStates;
	/**
	 * Reset to null at the start of every slice; distributeWeight only divides by a variable's
	 * state count when its entry is null.
	 */
	private double[][] cachedRows;
	private boolean[] unobserved;
	private boolean[] hardEvidence; // any hard evidence?

	// continuous head only
	private VariableContext[] continuousHead;
	/**
	 * Lower-triangular: row r holds r + 1 entries, so [i][j] is valid only for j <= i, with the
	 * diagonal holding a head variable paired with itself.
	 */
	private WeightedGaussianStats[][] pairStats;
	private ContinuousStatistics[] headStats;
	private boolean[] headMissing;
	private boolean[] flagged;
	private boolean[] observedHead; // any observed

	Table counts;

	public SufficientStatistics(Distribution distribution) {
		this.distribution = distribution;

		unobserved = new boolean[this.distribution.getTable().getSortedVariables().size()];
		hardEvidence = new boolean[this.distribution.getTable().getSortedVariables().size()];
		flagged = new boolean[this.distribution.getTable().getSortedVariables().size()];

		// Same variable order as the distribution's table, so a row index from tableAccessor
		// addresses the matching cell here.
		counts = new Table(this.distribution.getTable().getSortedVariables());
		tableAccessor = new TableAccessor(this.distribution.getTable(), this.distribution.getTable().getSortedVariables());

		currentStates = new int[this.distribution.getTable().getSortedVariables().size()];
		cachedRows = new double[this.distribution.getTable().getSortedVariables().size()][];

		// continuous head

		CLGaussian clGaussian = this.distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
		if (clGaussian != null) {
			// Only head variables are supported here; a CLGaussian with any continuous tail is
			// rejected at construction.
			if (clGaussian.getSortedContinuousTail().size() > 0) {
				throw new IllegalArgumentException("distribution cannot contain continuous tail variables");
			}

			continuousHead = new VariableContext[clGaussian.getSortedContinuousHead().size()];
			headMissing = new boolean[clGaussian.getSortedContinuousHead().size()];
			observedHead = new boolean[clGaussian.getSortedContinuousHead().size()];

			clGaussian.getSortedContinuousHead().toArray(continuousHead);
			pairStats = new WeightedGaussianStats[continuousHead.length][];
			headStats = new ContinuousStatistics[continuousHead.length];

			for (int row = 0; row < continuousHead.length; row++) {
				// Row r gets r + 1 cells, giving entries for columns 0..r only.
				pairStats[row] = new WeightedGaussianStats[row + 1];
				headStats[row] = new ContinuousStatistics();

				for (int column = 0; column < pairStats[row].length; column++) {
					pairStats[row][column] = new WeightedGaussianStats();
				}
			}
		}
	}

	/**
	 * other is indexed with this instance's array lengths, so it must come from a distribution
	 * with the same shape, or an index error follows.
	 */
	public final void merge(SufficientStatistics other) {
		if (other == null) {
			throw new NullPointerException();
		}

		// continuous head

		if (headStats != null) {
			for (int i = 0; i < headStats.length; i++) {
				ContinuousStatistics mine = headStats[i];
				mine.merge(other.headStats[i]);
			}
		}

		if (pairStats != null) {
			for (int r = 0; r < pairStats.length; r++) {
				WeightedGaussianStats[] mine = pairStats[r];
				for (int c = 0; c < mine.length; c++) {
					mine[c].merge(other.pairStats[r][c]);
				}
			}
		}

		// keep totals

		for (int i = 0; i < counts.size(); i++) {
			// Cell-wise sum; valid only because both tables share the same variable order.
			counts.set(i, counts.get(i) + other.counts.get(i));
		}
		totalWeight += other.totalWeight;

		if (headMissing != null) {
			for (int i = 0; i < headMissing.length; i++) {
				// OR keeps a flag set if either side ever set it; merging never clears one.
				headMissing[i] = headMissing[i] || other.headMissing[i];
			}
		}
		if (unobserved != null) {
			for (int i = 0; i < unobserved.length; i++) {
				unobserved[i] = unobserved[i] || other.unobserved[i];
			}
		}
		if (flagged != null) {
			for (int i = 0; i < flagged.length; i++) {
				flagged[i] = flagged[i] || other.flagged[i];
			}
		}
		if (observedHead != null) {
			for (int i = 0; i < observedHead.length; i++) {
				observedHead[i] = observedHead[i] || other.observedHead[i];
			}
		}
		if (hardEvidence != null) {
			for (int i = 0; i < hardEvidence.length; i++) {
				hardEvidence[i] = hardEvidence[i] || other.hardEvidence[i];
			}
		}
	}

	public final double getCount(int row) {
		return counts.get(row);
	}

	
	public final double getTotalWeight() {
		return totalWeight;
	}

	public final void setCount(int row, double value) {
		counts.set(row, value);
	}

	
	public final void setTotalWeight(double value) {
		totalWeight = value;
	}

	public final boolean isHeadMissing(int index) {
		return headMissing[index];
	}

	public final void setHeadMissing(int index, boolean value) {
		headMissing[index] = value;
	}

	public final boolean isFlagged(int index) {
		return flagged[index];
	}

	public final void setFlagged(int index, boolean value) {
		flagged[index] = value;
	}

	public final boolean isUnobserved(int index) {
		return unobserved[index];
	}

	public final void setUnobserved(int index, boolean value) {
		unobserved[index] = value;
	}

	public final boolean isObservedHead(int index) {
		return observedHead[index];
	}

	public final void setObservedHead(int index, boolean value) {
		observedHead[index] = value;
	}

	public final boolean isHardEvidence(int index) {
		return hardEvidence[index];
	}

	public final void setHardEvidence(int index, boolean value) {
		hardEvidence[index] = value;
	}

	public final Distribution getDistribution() {
		return distribution;
	}

	public final Double getHeadMean(int node) {
		return headStats[node].getMean();
	}

	public final ContinuousStatistics getHeadStats(int node) {
		return headStats[node];
	}

	public final Double getSelfPairValue(int node) {
		// The diagonal cell [node][node] always exists because row node has node + 1 entries.
		return pairStats[node][node].getComomentOrNull();
	}

	public final Double getPairValue(int targetCell1, int targetCell2) {
		// Swaps so the larger index comes first and the lookup stays in the lower triangle;
		// getPairValue(1, 3) reads pairStats[3][1].
		if (targetCell2 > targetCell1) {
			int temp = targetCell1;
			targetCell1 = targetCell2;
			targetCell2 = temp;
		}
		return pairStats[targetCell1][targetCell2].getComomentOrNull();
	}

	public final WeightedGaussianStats getPairStats(int targetCell1, int targetCell2) {
		if (targetCell2 > targetCell1) {
			int temp = targetCell1;
			targetCell1 = targetCell2;
			targetCell2 = temp;
		}
		return pairStats[targetCell1][targetCell2];
	}

	/**
	 * Accumulate from the evidence.
	 */
	public final void accumulate(Evidence evidence, Integer windowSize) {

		// handle discrete accumulation first
		if (distribution.getTable().getSortedVariables().size() != 0) {

			// With no window size, or a size of zero, tMax is 0 and only one slice is processed.
			int tMax = maxEvidenceTime(evidence, distribution.getTable().getSortedVariables(), windowSize);

			// A window wider than the latest evidence time means some slices can never be
			// observed, so every variable is marked unobserved.
			if (windowSize != null && windowSize > tMax) {
				// any windows not observed
				for (int i = 0; i < unobserved.length; i++) {
					unobserved[i] = true;
				}
			}

			// loop over time slices
			for (int t = 0; t <= tMax; t++) {

				// check window and missing evidence
				int outsideWindowCount = 0;
				int hardEvidenceCount = 0;

				VariableContextCollection sortedVariables = distribution.getTable().getSortedVariables();
				// Cleared per slice so no state from the previous slice leaks into this slice's
				// row lookup.
				for (int i = 0; i < currentStates.length; i++) {
					currentStates[i] = -1;
					cachedRows[i] = null;
				}

				for (int i = 0; i < sortedVariables.size(); i++) {
					Variable variable = sortedVariables.get(i).getVariable();

					// first check we are in the window
					if (isOutsideWindow(variable, t, tMax)) {
						// The slice is still scanned fully, but any variable outside the window
						// stops the slice from being counted.
						outsideWindowCount++;
						continue;
					}

					// check time is in range
					ResultHolder<Integer> predecessorTime = new ResultHolder<Integer>();
					// Shifts the variable's time offset by t; a negative result means the slice
					// reaches before the start of the evidence.
					boolean outsideHistory = resolveTime(sortedVariables.get(i), t, predecessorTime);
					if (!outsideHistory) {
						// check for observation
						EvidenceType type = evidence.getEvidenceType(variable, predecessorTime.value);
						if (type == EvidenceType.NONE) {
							// unobserved
							unobserved[i] = true;
						} else if (type == EvidenceType.HARD) {
							// hard evidence
							int stateIndex = evidence.getState(variable, predecessorTime.value);
							hardEvidenceCount++;
							currentStates[i] = stateIndex;
							hardEvidence[i] = true;

						} else if (type == EvidenceType.SOFT) {
							// uncertain evidence
							throw new UnsupportedOperationException("Learning with soft/virtual evidence not supported.");

						} else if (type == EvidenceType.TEMPORAL) {
							throw new IllegalStateException();
						}
					} else {
						// A slice that reaches before the start of history is treated like one
						// outside the window and is skipped below.
						outsideWindowCount++;
					}

				}

				// Only slices where every variable lies inside both the window and the history add
				// weight.
				if (outsideWindowCount == 0) {
					// Soft evidence throws above, so the soft count passed here is always 0.
					distributeWeight(sortedVariables, hardEvidenceCount, 0, evidence.getWeight());
				}
			}
		}

		accumulateHead(evidence, windowSize);
	}

	private void accumulateHead(Evidence evidence, Integer windowSize) {
		if (continuousHead == null) {
			return;
		}

		// tMax is found over the continuous head only, so it may differ from the discrete pass
		// above.
		int tMax = maxEvidenceTime(evidence, Arrays.asList(continuousHead), windowSize);

		if (windowSize != null && windowSize > tMax) {
			// any windows not observed
			for (int i = 0; i < headMissing.length; i++) {
				headMissing[i] = true;
			}
		}

		for (int t = 0; t <= tMax; t++) {
			// first handle head nodes independently
			for (int i = 0; i < continuousHead.length; i++) {
				VariableContext context1 = continuousHead[i];
				Variable variable1 = context1.getVariable();

				if (!isOutsideWindow(variable1, t, tMax)) {
					ResultHolder<Integer> predecessorTime1 = new ResultHolder<Integer>();
					boolean outsideHistory1 = resolveTime(context1, t, predecessorTime1);
					if (!outsideHistory1) {
						Double x = evidence.get(variable1, predecessorTime1.value);

						// A null value marks the head variable missing; it then adds nothing to
						// headStats or pairStats.
						if (x == null) {
							// missing
							headMissing[i] = true;
						} else {
							// hard evidence
							observedHead[i] = true;

							// is it used for loglikelihood?

							boolean inLoglikelihood;
							TemporalType m = variable1.getNode().getTemporalType();
							// Contemporal and initial values count only in slice 0, terminal only
							// in the last slice, temporal in every slice.
							if (m == TemporalType.CONTEMPORAL || m == TemporalType.INITIAL) {
								inLoglikelihood = t == 0;
							} else if (m == TemporalType.TERMINAL) {
								inLoglikelihood = t == tMax; 
							} else if (m == TemporalType.TEMPORAL) {
								inLoglikelihood = true;
							} else {
								throw new IllegalStateException();
							}
							if(inLoglikelihood) {
								headStats[i].add(x, evidence.getWeight());
							}

							// loop over previous head nodes

							for (int j = 0; j <= i; j++) {
								VariableContext context2 = continuousHead[j];
								Variable variable2 = context2.getVariable();

								if (!isOutsideWindow(variable2, t, tMax)) {
									ResultHolder<Integer> predecessorTime2 = new ResultHolder<Integer>();
									boolean outsideHistory2 = resolveTime(context2, t, predecessorTime2);
									if (!outsideHistory2) {
										boolean inLoglikelihood2;
										TemporalType m3 = variable1.getNode().getTemporalType();
										TemporalType m4 = variable2.getNode().getTemporalType();

										// The rules are checked in order: any initial variable
										// outside slice 0 or terminal variable outside tMax
										// excludes the pair, two contemporal variables count only
										// in slice 0, and all other mixes count every slice.
										if (m3 == TemporalType.INITIAL && t != 0) {
											inLoglikelihood2 = false;
										} else if (m4 == TemporalType.INITIAL && t != 0) {
											inLoglikelihood2 = false;
										} else if (m3 == TemporalType.TERMINAL && t != tMax) {
											inLoglikelihood2 = false;
										} else if (m4 == TemporalType.TERMINAL && t != tMax) {
											inLoglikelihood2 = false;
										} else if (m3 == TemporalType.CONTEMPORAL && m4 == TemporalType.CONTEMPORAL) {
											inLoglikelihood2 = t == 0;
										} else {
											inLoglikelihood2 = true;
										}

										if (inLoglikelihood2) {										
											// observed?
											Double y = evidence.get(variable2, predecessorTime2.value);
											// A missing partner value skips the pair only; x has
											// already been added to headStats.
											if (y != null) {
												pairStats[i][j].add(x, y, evidence.getWeight());
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private static boolean isOutsideWindow(Variable variable, int t, int tMax) {
		// Initial variables belong only to slice 0 and terminal variables only to slice tMax; when
		// tMax is 0 both fall in the single slice.
		if (variable.getNode().getTemporalType() == TemporalType.INITIAL && t != 0) {
			return true;
		}
		if (variable.getNode().getTemporalType() == TemporalType.TERMINAL && t != tMax) {
			return true;
		}
		return false;
	}

	/**
	 * Resolve the time.
	 * 
	 * @return true if the time is out of range, false otherwise.
	 */
	private static boolean resolveTime(VariableContext context, int t, ResultHolder<Integer> predecessorTime) {
		predecessorTime.value = context.getTime();
		// A null time leaves the value null, so evidence is then queried with a null time and the
		// slice is never out of range; with offset -1, t = 0 gives -1 (out of range) while t = 2
		// gives 1.
		if (predecessorTime.value != null) {
			predecessorTime.value = predecessorTime.value + t;
			if (predecessorTime.value < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Distribute the weight to the appropriate cells.
	 */
	private void distributeWeight(VariableContextCollection sortedVariables, int hardEvidenceCount, int softEvidenceCount, double weight) {

		// Total weight grows once per counted slice, whichever branch below spreads it over the
		// cells.
		totalWeight += weight;

		// Every variable has a hard state, so the whole weight goes to the single matching row.
		if (hardEvidenceCount == sortedVariables.size()) {
			// this is the simple case where there is no uncertainty
			int row = tableAccessor.getRow(currentStates);
			counts.set(row, counts.get(row) + weight);
		} else if (hardEvidenceCount == 0) {
			// the uncertainty is uniform
			double uniformWeight = 1d / counts.size();
			counts.addAll(uniformWeight * weight);
		} else {

			// The filter holds each hard state and leaves other entries null, so the ParentIndex
			// callback below receives only the cells that agree with the hard evidence.
			int[] stateCounts = new int[counts.getSortedVariables().size()];
			Integer[] filter = new Integer[stateCounts.length];
			for (int i = 0; i < stateCounts.length; i++) {
				stateCounts[i] = counts.stateCount(i);
				int currentState = currentStates[i];
				if (currentState >= 0) {
					filter[i] = currentState;
				}
			}
			ParentIndex parentIndex = new ParentIndex(stateCounts, filter);

			// share of the weight for each cell, spread over the variables that do not have fixed states

			double cellFraction = 1.0;
			for (int i=0;i<currentStates.length;i++) {
				if (currentStates[i] < 0 && cachedRows[i] == null) {
					// Each unfixed variable divides the share by its state count: three binary
					// variables with one fixed give 1/2 * 1/2 = 1/4, so weight 1 adds 0.25 to each
					// of the 4 matching cells.
					cellFraction /= (double) this.distribution.getTable().getSortedVariables().get(i).getVariable().getStates().size();
				}
			}

			double weightPerCell = cellFraction * weight;
			parentIndex.forEachIndex(new TwoArgAction() {

				@Override
				public void accept(Object key, Object value) {
					Integer index = (Integer) value;
					counts.set(index, counts.get(index) + weightPerCell);
				}
			});
		}
	}

	/**
	 * Returns the latest time with evidence across the given variables, or 0 if none has any, so
	 * slices run from 0 up to that time.
	 */
	private static int maxEvidenceTime(Evidence evidence, List<VariableContext> variables, Integer windowSize) {

		if (windowSize == null) {
			return 0;
		}

		if (windowSize == 0) {
			return 0;
		}

		int max = 0;

		for (int i = 0; i < variables.size(); i++) {
			Variable variable = variables.get(i).getVariable();

			Integer result = evidence.getMaxTime(variable);
			if (result != null && result > max) {
				max = result;
			}
		}

		return max;
	}

}
