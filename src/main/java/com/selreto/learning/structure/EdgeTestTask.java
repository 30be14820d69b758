/*
 * Handles one pair of variable indexes per accept call and turns it into candidate families. It
 * skips a pair that already has families in the registry or that matches a link constraint. With
 * maxDepth 0 it queues one family with no conditioners; otherwise it tries every maxDepth-sized
 * subset of the remaining variables and keeps a subset only if its conditioners pass the type and
 * dependence checks. Each family kept goes into the CandidateBuffer field, and PcSearch.runBatch
 * is called non-final after each add.
 */
package com.selreto.learning.structure;

import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.Arrays;

final class EdgeTestTask implements Callback<int[]> {
    final PCStructuralLearningOptions options;
    final Variable[] variables;
    final FamilyRegistry tester;
    private LinkConstraintMatrix constraintResolver;
    final int maxDepth;
    final CandidateBuffer edges;
    final Callback callback;
    private int conditioningSize;
    final int[] nodeIndexes;

    EdgeTestTask(PCStructuralLearningOptions options, Variable[] variables, FamilyRegistry tester, LinkConstraintMatrix constraintResolver, int maxDepth, CandidateBuffer edges, Callback callback, int conditioningSize, int[] nodeIndexes) {
        this.options = options;
        this.variables = variables;
        this.tester = tester;
        this.constraintResolver = constraintResolver;
        this.maxDepth = maxDepth;
        this.edges = edges;
        this.callback = callback;
        this.conditioningSize = conditioningSize;
        this.nodeIndexes = nodeIndexes;
    }

    @Override
    public final void accept(int[] values) {
        // The first two entries of values index into variables.
        PcSearch.checkCancelled(options);
        int i = values[0];
        int j = values[1];
        Variable a = variables[i];
        Variable b = variables[j];
        final boolean aIsContinuous = a.getValueType() == VariableValueType.CONTINUOUS;
        final boolean bIsContinuous = b.getValueType() == VariableValueType.CONTINUOUS;
        // Temporal nodes get time 0 and all other nodes get null; the same rule is applied to each
        // conditioner below.
        final Integer aTime = a.getNode().getTemporalType()== TemporalType.TEMPORAL? 0 : null;
        final Integer bTime = b.getNode().getTemporalType() == TemporalType.TEMPORAL ? 0 : null;

        // Skip pairs that already have families or are covered by a link constraint
        if(tester.getFamilies(a, aTime, b, bTime).size() > 0) {
            return;
        }
        LinkConstraint constraint = constraintResolver.find(a.getNode(), aTime, b.getNode(), bTime);
        if (constraint != null) {
            return;
        }

        // If there is no conditioning set, then this is an unconditional test

        if (maxDepth == 0) {
            // Create an edge with no conditioning variables
            edges.add(new Family(new TimedVariable(a, aTime), new TimedVariable(b, bTime), null));
            PcSearch.runBatch(edges, callback, options, false);
            return;
        }

        // Queue a test for every conditioning subset of size maxDepth

        PcSearch.excludeIndices(conditioningSize, nodeIndexes, i, j);

        final EdgeTestTask that = this;

        // Each subset holds maxDepth positions into nodeIndexes; e.g. conditioningSize 5 and maxDepth
        // 2 gives pairs drawn from 3 positions.
        IndependenceComputer.forEachCombination(conditioningSize - 2, maxDepth, new Callback<int[]>() {
            @Override
            public final void accept(int[] subset) {

                PcSearch.checkCancelled(that.options);

                // A new array is needed for each subset because Arrays.asList wraps the array
                // without copying it, so reusing one array would change families already queued.
                TimedVariable[] variableArray = new TimedVariable[that.maxDepth];

                // These count the conditioners that already share a family with a and with b;
                // allowsOrder is checked after each conditioner, so a subset is dropped as soon as
                // the counts fail.
                int aDependentCount = 0;
                int bDependentCount = 0;

                for (int index = 0; index < that.maxDepth; index++) {

                    int varIndex = that.nodeIndexes[subset[index]];

                    Variable vk = that.variables[varIndex];
                    boolean vkIsContinuous = vk.getValueType() == VariableValueType.CONTINUOUS;

                    Integer vkTime = vk.getNode().getTemporalType() == TemporalType.TEMPORAL ? 0 : null;

                    variableArray[index] = new TimedVariable(vk, vkTime);

                    // A continuous conditioner is only allowed when a or b is continuous
                    if (vkIsContinuous && !aIsContinuous && !bIsContinuous) {
                        // Returning here drops only this subset; the enumeration continues with
                        // the next one.
                        return;
                    }

                    boolean aConditionerDependence = that.tester.getFamilies(a, aTime, vk, vkTime).size() > 0;
                    boolean bConditionerDependence = that.tester.getFamilies(b, bTime, vk, vkTime).size() > 0;

                    if (aConditionerDependence) {
                        aDependentCount++;
                    }
                    if (bConditionerDependence) {
                        bDependentCount++;
                    }

                    if (!PcSearch.allowsOrder(aDependentCount, bDependentCount)) {
                        return;
                    }
                }

                // All conditioners accepted
                Family newEdge = new Family(new TimedVariable(a, aTime), new TimedVariable(b, bTime), Arrays.asList(variableArray));
                // The same buffer receives families from every pair this task handles, so earlier
                // entries may still be queued; runBatch decides when the buffer is flushed.
                that.edges.add(newEdge);
                PcSearch.runBatch(that.edges, that.callback, that.options, false);
            }
        });
    }
}
