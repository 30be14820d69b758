/*
 * Solves the policies of the discrete decision variables in a network and then answers the
 * caller's queries under those policies. inferWithDecisions lazily copies the network, maps nodes
 * and variables between the two in both directions, gathers decision and utility variables in
 * topological order, and creates an inference engine on the copy. solveDecisions then repeatedly
 * sweeps the decisions from last to first. Each step queries a CLGaussian joint over the decision,
 * its parents and the common utility variable, picks the highest expected utility state for every
 * parent configuration among the states allowed by hard decision evidence, and writes that as a
 * 0/1 table into the copy's node, until a sweep changes nothing. reset discards the copy so the
 * next call rebuilds it.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DecisionInference
{
    private Network network;

    /**
     * Either a copy of network, when decision variables exist, or network itself, which marks that
     * there is nothing to solve; null means not built yet.
     */
    private Network decisionNetwork;

    private List<Variable> decisionVariables;
    /**
     * Copies of each decision node's table as it stood when the copy was built; used as the
     * starting point that applyFeasibility masks on every step.
     */
    private List<Table> decisionTables;
    private List<Variable> utilityVariables;

    /**
     * Utility variable shared as a descendant by all utility variables; its mean is the quantity
     * maximized.
     */
    private Variable utilityRoot;

    private Map<Node, Node> nodeMap;
    /**
     * Holds both directions, original to copy and copy to original, so one map serves copying
     * evidence in and results out.
     */
    private Map<Variable, Variable> variableMap;
    private InferenceFactory factory;
    private Inference inference;

    // cached, evidenced entry, for when we need it
    private DefaultEvidence decisionEvidence;

    public DecisionInference(Network network, InferenceFactory factory)
    {
        if(network==null)
        {
            throw new NullPointerException();
        }
        this.factory = factory;
        this.network = network;
        
        new NetworkChangeMonitor2(this.network, this);        
    }

    /**
     * Requires the state built by inferWithDecisions and decisionEvidence already filled for this
     * call. Throws IllegalStateException or UnsupportedOperationException for unsupported setups,
     * or when 100 sweeps do not settle.
     */
    private void solveDecisions(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException
    {
        if(this.decisionVariables.size()==0)
        {
            throw new IllegalStateException();
        }
        
        if (this.utilityVariables.size() == 0)
        {
            throw new IllegalStateException("Decision graphs must have at least one utility variable.");
        }

        if (this.utilityRoot == null)
        {
            throw new IllegalStateException("Decision graphs with multiple utility nodes must have a common descendant that is also a utility node.  To fix this, add an additional utility variable that is the child of all existing utility variables.");
        }

        // we get a CLG, and maximize
        DecisionState[] states = new DecisionState[this.decisionVariables.size()];
        
        for(int index=0; index<this.decisionVariables.size(); index++)
        {
            Variable decision;
            if((decision = this.decisionVariables.get(index)).getValueType()!=VariableValueType.DISCRETE)
            {
                throw new UnsupportedOperationException("Only discrete decision variables are currently supported.");
            }
                        
            if(decision.getNode().getVariables().size()!=1)
            {
                throw new UnsupportedOperationException("Multi variable decision nodes not currently supported.");
            }
            
            if(decision.getNode().getTemporalType()!=TemporalType.CONTEMPORAL)
            {
                throw new UnsupportedOperationException("Only contemporal decision nodes are currently supported.");
            }
            
            Distribution distribution = decision.getNode().getDistribution();

            List<VariableContext> contexts = new ArrayList<VariableContext>();
            List<VariableContext> baseContexts = new ArrayList<VariableContext>();

            // create a new context distinct from original
            VariableContext copyContext = null;
            for (VariableContext sortedVariableContext: distribution.getSortedVariables())
            {
                VariableContext internalHeadTail;
                // Parents of the decision are marked HEAD and the decision itself TAIL in the
                // joint's contexts, while baseContexts lists the parents followed by the decision.
                boolean head = (internalHeadTail = sortedVariableContext).getVariable() != decision;
                VariableContext copy = new VariableContext(internalHeadTail.getVariable(), internalHeadTail.getTime(), head ? HeadTail.HEAD : HeadTail.TAIL);

                if(head)
                {
                    contexts.add(copy);
                    baseContexts.add(copy);
                }
                else
                {
                    copyContext = copy;
                    contexts.add(copy);
                }
            }

            // ordered with decision last
            baseContexts.add(copyContext);

            // The utility root is added as the continuous head, whose per-row mean maximizeUtility
            // reads.
            contexts.add(new VariableContext(this.utilityRoot, HeadTail.HEAD));  // the utility variable

            CLGaussian gaussian = new CLGaussian(contexts);

            // The mask is 1 on every row allowed by hard evidence on decision variables in this
            // node's table, and 0 elsewhere.
            Table decisionTable = DecisionInference.createDecisionTable(decision.getNode(), this.decisionEvidence);

            states[index] = new DecisionState(decision, this.decisionTables.get(index), gaussian, baseContexts, decisionTable);
            // Before the first sweep, each decision's node receives its masked base table, so the
            // queries in the sweep start from feasible tables.
            DecisionInference.applyFeasibility(states[index]);
        }

        // loop to convergence, going from the last decision back to the first
        final int maxIterations = 100;
        int repeat = 0;
        // Query lists are cleared so that each query in the loop computes only the current
        // decision's joint.
        this.inference.getQueryDistributions().clear();

        for (int iteration = 0; iteration < maxIterations; iteration++)
        {
            repeat = 0;

            // Decisions are visited in reverse topological order, and each uses the latest tables
            // already written for decisions after it.
            for (int index = states.length - 1; index >= 0; index--)
            {
                DecisionState state = states[index];
                
                // A copy of the node's current table is taken before feasibility resets it, so the
                // change test compares against the previous sweep's result.
                Table oldTable = state.getVariable().getNode().getDistribution().getTable().copy().getTable();

                // apply feasibility
                DecisionInference.applyFeasibility(state);

                CLGaussian gaussian = state.getGaussian();
                this.inference.getQueryDistributions().add(gaussian);
                // The query fills the CLGaussian in place; maximizeUtility then reads its
                // probabilities and means.
                this.inference.query(queryOptions, queryOutput);
                this.inference.getQueryDistributions().clear();

                Table table = DecisionInference.maximizeUtility(state, this.utilityRoot);
                if (DecisionInference.hasChanged(oldTable, table))
                {
                    // repeat counts the decisions whose table changed in this sweep; a sweep where
                    // it stays zero ends the loop.
                    repeat++;
                }
                state.getVariable().getNode().setDistribution(table);
            }
            if (repeat == 0)
            {
                break;
            }

        }

        if (repeat != 0)
        {
            throw new IllegalStateException("Decision inference did not converge.");
        }

        this.inference.getQueryDistributions().clear();        
    }

    /**
     * Masks a normalized copy of the base table with the decision mask, normalizes again and
     * installs it as the node's distribution. Both iterators walk their own tables row by row, so
     * the two tables must have the same size, and the end checks enforce that.
     */
    private static void applyFeasibility(DecisionState state)
    {
        // now scale by feasibility
        Table table = state.getBaseTable().copy().getTable();
        table.normalize(true);

        TableIterator target = new TableIterator(table, table.getSortedVariables());
        TableIterator source = new TableIterator(state.getMask(), state.getMask().getSortedVariables());

        for (int row = 0; row < table.size(); row++)
        {
            boolean valid = source.getValue() > 0.0;

            if (!valid)
            {
                target.setValue(0.0);
            }

            target.increment();
            source.increment();
        }
        if(target.getRow()!=table.size())
        {
            throw new IllegalStateException();
        }
        if(source.getRow()!=table.size())
        {
            throw new IllegalStateException();
        }

        table.normalize(true);

        state.getVariable().getNode().setDistribution(table);        
    }

    /**
     * Builds the feasibility mask from the node's table layout, with all rows starting at 1. For
     * every decision variable in the layout that has hard evidence, rows whose state differs are
     * set to 0. For example, with three states and evidence on state 1, rows for states 0 and 2
     * become 0. Soft or temporal decision evidence throws.
     */
    private static Table createDecisionTable(Node decisionNode, DefaultEvidence evidence)
    {
        Table table = decisionNode.newDistribution().getTable();
        table.setAll(1.0);
        
        TableIterator iterator = new TableIterator(table, table.getSortedVariables());
        int[] states = new int[table.getSortedVariables().size()];
        for (int row = 0; row < table.size(); row++)
        {
            iterator.getStates(states);

            for (int col = 0; col < table.getSortedVariables().size(); col++)
            {
                VariableContext context;
                if ((context = table.getSortedVariables().get(col)).getVariable().getKind() == VariableKind.DECISION)
                {
                    EvidenceType evidenceType = evidence.getEvidenceType(context.getVariable());
                    switch (evidenceType)
                    {
                        case NONE:
                            break;
                        case HARD:
                            Integer evidenceState;
                            if ((evidenceState = evidence.getState(context.getVariable())) == null)
                            {
                                throw new IllegalStateException();
                            }
                            if (evidenceState != states[col])
                            {
                                iterator.setValue(0.0);
                            }
                            break;
                        case SOFT:
                            throw new UnsupportedOperationException("Soft/virtual evidence not currently supported on decision variables");
                        case TEMPORAL:
                            throw new IllegalStateException("Temporal decision variables not currently supported");
                        default:
                            throw new UnsupportedOperationException();
                    }
                }

            }

            iterator.increment();
        }

        return table;
    }

    /**
     * True as soon as any row differs by exact comparison, so a difference of any size counts as a
     * change.
     */
    private static boolean hasChanged(Table a, Table b)
    {
        if(a==null ? b==null : a.equals(b))
        {
            throw new IllegalStateException();
        }
        
        for (int row = 0; row < a.size(); row++)
        {
            if (a.get(row) != b.get(row))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Each row of the new table starts as probability times the utility root's mean for that row;
     * zero-probability rows are set to 0 without reading the mean. Iterating with decision-last
     * contexts turns every run of stateCount rows into one parent configuration. The largest value
     * among states the mask allows becomes 1 and the rest become 0. For example, [2.0, 5.0, 3.0]
     * with mask [1, 0, 1] gives [0, 0, 1]; when no state is allowed, state 0 is chosen.
     */
    private static Table maximizeUtility(DecisionState decisionState, Variable root)
    {
        CLGaussian gaussian = decisionState.getGaussian();

        Table newTable = decisionState.getVariable().getNode().newDistribution().getTable();

        int contexRootIndex = gaussian.getSortedContinuousHead().indexOf(root);

        for (int row = 0; row < newTable.size(); row++)
        {
            double p = gaussian.getTable().get(row);
            if (p == 0.0)
            {
                newTable.set(row, 0.0);
            }
            else
            {
                // Rows are read from the joint's table by the same index they are written to in
                // the new table, which assumes both tables order their rows alike.
                newTable.set(row, p * gaussian.getMean(row, contexRootIndex));
            }
        }

        int stateCount = decisionState.getVariable().getStates().size();        
        TableIterator source = new TableIterator(newTable, decisionState.getContexts());
        TableIterator destination = new TableIterator(newTable, decisionState.getContexts());
        TableIterator mask = new TableIterator(decisionState.getMask(), decisionState.getContexts());
        for (int row = 0; row < newTable.size()/stateCount; row++)
        {
            Double x = null;
            Integer max = null;
            for (int state = 0; state < stateCount; state++)
            {
                boolean valid = mask.getValue() > 0.0;

                if (valid)
                {
                    double value = source.getValue();
                    if (x == null)
                    {
                        x = value;
                        max = state;
                    }
                    else if (value > x)
                    {
                        x = value;
                        max = state;
                    }
                }

                source.increment();
                mask.increment();
            }

            if (max == null)
            {
                max = 0;
            }

            int maxState = max;

            for (int state = 0; state < stateCount; state++)
            {
                double value = state == maxState ? 1 : 0;
                destination.setValue(value);
                destination.increment();
            }
        }
        // Both iterators must have passed over exactly the joint's row count; any other count
        // means the layouts disagree.
        if(source.getRow()!=gaussian.getTable().size())
        {
            throw new IllegalStateException();
        }
        if(destination.getRow()!=gaussian.getTable().size())
        {
            throw new IllegalStateException();
        }  

        return newTable;
    }

    /**
     * Returns false when the decision algorithm is NONE or the network has no decision variables,
     * leaving the caller to run ordinary inference. Otherwise it answers queryDistributions on the
     * copy with solved decisions and returns true.
     */
    public final boolean inferWithDecisions(QueryDistributionCollection queryDistributions, Evidence evidence, Evidence baseEvidence,
        QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException
    {
        if(queryOptions.getDecisionAlgorithm()==DecisionAlgorithm.NONE)
        {
            return false;
        }
        
        // Every cached field is cleared before the rebuild so that state from a discarded copy
        // cannot mix with the new one.
        if (this.decisionNetwork == null)
        {
            this.decisionVariables = null;
            this.utilityVariables = null;
            this.utilityRoot = null;
            this.inference = null;
            this.decisionEvidence = null;
            this.decisionTables = null;

            List<Variable> decisionVariables = new ArrayList<Variable>();
            List<Variable> utilityVariables = new ArrayList<Variable>();

            // get the decisionVariables and utility variables
                           
            // first pass to find if we have any
            for (int index = 0; index < this.network.getVariables().size(); index++)
            {
                Variable variable = this.network.getVariables().get(index);
                if(variable.getKind()==VariableKind.DECISION)
                {
                    decisionVariables.add(variable); 
                }
                else if (variable.getKind() == VariableKind.UTILITY)
                {
                    utilityVariables.add(variable);
                }
            }            

            if(decisionVariables.size()==0)
            {
                this.decisionNetwork = this.network;
            }
            else
            {
                // copy so we can modify decision nodes
                this.decisionNetwork = this.network.copy();

                this.nodeMap = new HashMap<Node, Node>();
                this.variableMap = new HashMap<Variable, Variable>();
                // Nodes in the original and the copy are paired by position, which relies on the
                // copy keeping node order.
                for (int index = 0; index < this.network.getNodes().size(); index++)
                {
                    Node source = this.network.getNodes().get(index);
                    Node copy = this.decisionNetwork.getNodes().get(index);
                    this.nodeMap.put(source, copy);
                }

                // second pass build lookup
                this.decisionVariables = new ArrayList<Variable>();
                this.utilityVariables = new ArrayList<Variable>();
                
                // we want to create the decision tables before running message propagation
                this.decisionTables = new ArrayList<Table>();

                // Sorting the copy and looking nodes up by index puts decisionVariables and
                // decisionTables in topological order, which is the order solveDecisions sweeps in
                // reverse.
                Node[] order = TopologicalSort.sort(this.decisionNetwork);

                for (int nodeIndex = 0; nodeIndex < order.length; nodeIndex++)
                {
                    Node source = this.network.getNodes().get(order[nodeIndex].getIndex());
                    Node copy = this.decisionNetwork.getNodes().get(source.getIndex());

                    for (int variableIndex = 0; variableIndex < source.getVariables().size(); variableIndex++)
                    {
                        Variable sourceVariable = source.getVariables().get(variableIndex);

                        Variable copyVariable = copy.getVariables().get(variableIndex);

                        this.variableMap.put(sourceVariable, copyVariable);
                        this.variableMap.put(copyVariable, sourceVariable);

                        if (sourceVariable.getKind() == VariableKind.DECISION)
                        {
                            this.decisionVariables.add(copyVariable);

                            // take a copy of the table
                            Table table = copyVariable.getNode().getDistribution().copy().getTable();
                            this.decisionTables.add(table);
                        }
                        else if (sourceVariable.getKind() == VariableKind.UTILITY)
                        {
                            this.utilityVariables.add(copyVariable);
                        }
                    }                            
                }
                
                this.inference = this.factory.createInferenceEngine(this.decisionNetwork);

                // A null root is allowed here; solveDecisions reports it as an error only when
                // decisions are actually solved.
                this.utilityRoot = InferenceHelper.findCommonUtilityVariable(this.utilityVariables);
                
                if (this.utilityRoot != null && this.utilityRoot.getKind() != VariableKind.UTILITY)
                {
                    throw new IllegalStateException("The leaf descendant of all utility nodes must also be a utility node.");
                }
                
                this.decisionEvidence = new DefaultEvidence(this.decisionNetwork);
            }
        }

        if(decisionNetwork==this.network)
        {
            // no decision variables
            return false;
        }

        if (queryOptions.getPropagation() != PropagationMethod.SUM)
        {
            // max isn't supported at this point
            throw new UnsupportedOperationException("Inference with decision graphs does not currently support max propagation (MPE).");
        }

        // at this point, we have decision + utility variables in the network
        // we update, then copy back query results

        // copy our evidence into the engine
        InferenceHelper.copyEvidence(evidence, this.inference.getEvidence(), this.variableMap);
        // Base evidence gets a fresh holder on the copy only when the caller passed one; otherwise
        // the engine's base evidence is set to null.
        this.inference.setBaseEvidence(baseEvidence == null ? null : new DefaultEvidence(this.decisionNetwork));
        if (baseEvidence != null) {
            InferenceHelper.copyEvidence(baseEvidence, this.inference.getBaseEvidence(), this.variableMap);
        }

        // copy our decision evidence into decisionEvidence entry
        this.decisionEvidence.copy(this.inference.getEvidence());
        for (Variable decisionVariable : this.decisionVariables)
        {
            this.inference.getEvidence().clear(decisionVariable);
        }        

        this.inference.getQueryDistributions().clear();

        // create a new copy of query options, but make sure we're not calling this function again
        QueryOptions copyQueryOptions = this.factory.createQueryOptions();        
        InferenceHelper.copyOptions(queryOptions, copyQueryOptions, true);
        copyQueryOptions.setDecisionAlgorithm(DecisionAlgorithm.NONE);

        this.solveDecisions(copyQueryOptions, queryOutput);        

        // copy query distributions
        InferenceHelper.copyQueryDistributions(queryDistributions, this.inference.getQueryDistributions(), this.variableMap);

        // query again now that the decision distributions in the network have been updated
        this.inference.query(copyQueryOptions, queryOutput);

        InferenceHelper.copyQueryResults(queryDistributions, this.inference.getQueryDistributions(), this.variableMap);

        return true;
    }

    /**
     * Lazy rebuild on the next call is triggered only by clearing decisionNetwork; the other
     * fields cleared here are rebuilt together with it.
     */
    public final void reset()
    {
        // mark for rebuild the next time decisions are queried
        this.decisionNetwork = null;
        this.nodeMap = null;
        this.variableMap = null;
        this.inference = null;
    }
}
