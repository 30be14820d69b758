/*
 * Wraps an evidence reader command so that each reader it opens translates records from the inner
 * variables to mapped ones through RemappedEvidenceReader. Each executeReader call opens a fresh
 * inner reader and a fresh DefaultEvidence on the stored network as scratch space.
 */
package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.data.EvidenceReaderCommand;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class RemappedEvidenceReaderCommand implements com.selreto.data.EvidenceReaderCommand {

    private EvidenceReaderCommand inner;
    private HashSet<Variable> stateVariables;
    private Map<Variable, Variable> variableMap;
    private List<Variable> variables;
    private Network network;

    public RemappedEvidenceReaderCommand(com.selreto.data.EvidenceReaderCommand inner, com.selreto.Network network, List<Variable> variables, Map<Variable, Variable> variableMap, HashSet<Variable> stateVariables)
    {
        this.inner = inner;
        this.variableMap = variableMap;
        this.variables = variables;
        this.network = network;

        // not currently used
        this.stateVariables = null;
    }

    @Override
    public final com.selreto.data.EvidenceReader executeReader()
    {
        // The constructor leaves stateVariables null, so the reader writes hard values with set
        // instead of converting them to states.
        return new RemappedEvidenceReader(this.inner.executeReader(), new com.selreto.inference.DefaultEvidence(this.network), variables, variableMap, this.stateVariables);
    }
}
