/*
 * Adapts an inner evidence reader so that each record it reads is copied onto a different set of
 * variables. Each read fills innerEvidence from the inner reader. It then walks the listed source
 * variables, looks each one up in variableMap and writes its hard, soft or temporal evidence to
 * the mapped variable in the caller's evidence, carrying the record weight over. For variables in
 * stateVariables, hard values are converted to states and soft evidence is rejected. Closing this
 * reader also closes the inner one.
 */
package com.selreto.learning.structure;

import com.selreto.Variable;
import com.selreto.data.EvidenceReader;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class RemappedEvidenceReader implements com.selreto.data.EvidenceReader {

    private EvidenceReader inner;
    private Evidence innerEvidence;
    private List<Variable> variables;
    private Map<Variable, Variable> variableMap;
    private HashSet<Variable> stateVariables;

    public RemappedEvidenceReader(com.selreto.data.EvidenceReader inner, com.selreto.inference.Evidence innerEvidence, List<Variable> variables, Map<Variable, Variable> variableMap, HashSet<Variable> stateVariables)
    {
        this.inner = inner;
        this.variables = variables;
        this.innerEvidence = innerEvidence;
        this.variableMap = variableMap;
        this.stateVariables = stateVariables;
    }

    @Override
    public final boolean read(com.selreto.inference.Evidence result, com.selreto.data.ReadOptions options)
    {
        // When the options do not report a cleared target, result is cleared up front; when they
        // do, the scratch innerEvidence is cleared instead before the inner read.
        if (!options.getCleared())
        {
            result.clear();
        }

        if (options.getCleared())
        {
            this.innerEvidence.clear();
        }

        boolean read = this.inner.read(this.innerEvidence, options);

        if (read)
        {
            // map
            // result is reset on every successful read, so nothing from an earlier record survives.
            result.clear();

            // The record weight is copied unchanged, so weighted counts downstream match the inner
            // source.
            result.setWeight(innerEvidence.getWeight());

            // Only variables in this list are copied; evidence types are read by the source
            // variable v and written to its mapped counterpart v2.
            for (Variable v : variables)
            {
                Variable v2 = variableMap.get(v);

                EvidenceType type = innerEvidence.getEvidenceType(v);

                switch (type)
                {
                    case NONE:
                        break;
                    case HARD:
                        {
                            Double value = innerEvidence.get(v);
                            // For a state variable the numeric value is converted with
                            // findStateByValue and set as a state; otherwise the value is set as
                            // it is.
                            if (stateVariables != null && stateVariables.contains(v2))
                            {
                                result.setState(v2.findStateByValue(value));
                            }
                            else
                            {
                                result.set(v2, value);
                            }
                            break;
                        }
                    case SOFT:
                        {
                            if (stateVariables != null && stateVariables.contains(v2))
                            {
                                throw new UnsupportedOperationException();
                            }

                            // Soft weights go into an array sized by the source variable's state
                            // count and are written unchanged, so the source and mapped variables
                            // need the same state order.
                            double[] weights = new double[v.getStates().size()];
                            innerEvidence.getStates(v, weights);
                            result.setStates(v2, weights);
                            break;
                        }
                    case TEMPORAL:
                        {
                            int maxTime = innerEvidence.getMaxTime(v);

                            // Every time slice from 0 to the source's maximum time is visited. A
                            // slice must be HARD or SOFT; any other type, including no evidence,
                            // throws IllegalStateException.
                            for (int t = 0; t <= maxTime; t++)
                            {
                                EvidenceType tt = innerEvidence.getEvidenceType(v, t);

                                switch (tt)
                                {
                                    case HARD:
                                        Double value = innerEvidence.get(v, t);
                                        // A hard slice with a null value is skipped.
                                        if (value != null)
                                        {
                                            if (stateVariables != null && stateVariables.contains(v2))
                                            {
                                                result.setState(v2.findStateByValue(value));
                                            }
                                            else
                                            {
                                                result.set(v2, value, t);
                                            }
                                        }
                                        break;
                                    case SOFT:
                                        {
                                            if (stateVariables != null && stateVariables.contains(v2))
                                            {
                                                throw new UnsupportedOperationException();
                                            }

                                            double[] weights = new double[v.getStates().size()];
                                            innerEvidence.getStates(v, weights, t);
                                            result.setStates(v2, weights, t);

                                            break;
                                        }
                                    default:
                                        throw new IllegalStateException();
                                }
                            }
                        }
                        break;
                    // Evidence types other than NONE, HARD, SOFT and TEMPORAL are rejected.
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        }

        return read;
    }

    @Override
    public final void close()
    {
        // Closing this reader closes the wrapped inner reader.
        this.inner.close();
    }
}
