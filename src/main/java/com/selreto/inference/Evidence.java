package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

/** Holds the evidence used when querying a network.
 */
public interface Evidence {

	/** The number of variables that have evidence.
	 *
	 * @return (integer) The number of variables that have evidence.
	 */
	int size();

	/** The Network this evidence is bound to.
	 *
	 * @return (Network)
	 */
	Network getNetwork();

	/** A scaling constant.
	 *
	 * @return (double)
	 */
	double getWeight();
	void setWeight(double value);

	/**
	 * Weight on a log scale; LikelihoodSamplingInference adds samples together with logSumExp of
	 * this value.
	 */
	double getLogWeight();
	void setLogWeight(double value);

	/** Call before making a batch of changes to the evidence.
	 *
	 */
	void beginUpdate();

	/** Removes all evidence.
	 *
	 */
	void clear();

	/** Clears the evidence for a specific variable.
	 *
	 * @param variable (Variable) The specific variable.
	 */
	void clear(Variable variable);

	/** Clears the given Variable at the given (time) index.
	 *
	 * @param variable (Variable) The variable of interest.
	 * @param time (Integer) The time index (Only applicable for temporal models). Pass null for the prior time slice.
	 */
	void clear(Variable variable, Integer time);

	/** Clears the given Node at the given (time) index.
	 *
	 * @param node (Node) The node of interest.
	 * @param time (Integer) The time index (Only applicable for temporal models). Pass null for the prior time slice.
	 */
	void clear(Node node, Integer time);

	/** Clears the evidence for a specific node.
	 *
	 * @param node (Node) The node of interest.
	 */
	void clear(Node node);

	/** Copies evidence from one Evidence into another Evidence.
	 *
	 * @param source (Evidence) The source of the new evidence.
	 */
	void copy(Evidence source);

	/** Copies only the evidence for the specific variable from the given evidence.
	 *
	 * @param source (Evidence) The source of the new evidence.
	 * @param variable (Variable) The variable of interest.
	 */
	void copy(Evidence source, Variable variable);

	/**
	 * Like copy(source, variable), limited to one time index.
	 */
	void copy(Evidence source, Variable variable, Integer time);

	/** Call after a batch of changes started with beginUpdate.
	 */
	void endUpdate();

	/** Gets all the variables that have evidence.
	 *
	 * @param variables Returns the list of variables.
	 */
	void getVariables(Variable[] variables);

	/** Loads evidence from a stream.
	 *
	 * @param inputStream
	 * @throws XMLStreamException
	 */
	void load(InputStream inputStream) throws XMLStreamException;

	/** Loads evidence from a file.
	 *
	 * @param fileName (String) A relative or absolute file name.
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	void load(String fileName) throws IOException, XMLStreamException;

	/** Saves evidence to a stream.
	 *
	 * @param outputStream
	 * @throws XMLStreamException
	 */
	void save(OutputStream outputStream) throws XMLStreamException;

	/** Saves evidence to a file.
	 *
	 * @param fileName (String) A relative or absolute file name.
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	void save(String fileName) throws IOException, XMLStreamException;

	/**
	 * Returns Integer, so callers must handle null.
	 */
	Integer getMaxTime(Variable variable);

	Integer getMaxTime();

	/** Gets the type of evidence set for the given variable.
	 *
	 * @param variable (Variable)
	 * @return (EvidenceType)
	 */
	EvidenceType getEvidenceType(Variable variable);

	EvidenceType getEvidenceType(Node node);

	EvidenceType getEvidenceType(Node node, Integer time);

	EvidenceType getEvidenceType(Variable variable, Integer time);

	Integer getState(Variable variable);

	/** Gets the finding for the given discrete Variable at the given (time) index.
	 *
	 * @param variable (Variable) The variable of interest
	 * @param time (Integer) The time index (Only applicable for temporal models). Pass null for the prior time slice.
	 * @return (Integer) The state found, or null if no evidence is set.
	 */
	Integer getState(Variable variable, Integer time);

	Integer getState(Node node);

	/** Gets the finding for the given discrete Node at the given (time) index.
	 *
	 * @param node (Node) The node of interest
	 * @param time (Integer) The time index (Only applicable for temporal models). Pass null for the prior time slice.
	 * @return (Integer) The state found, or null if no evidence is set.
	 */
	Integer getState(Node node, Integer time);

	/** Sets the finding for the given discrete Variable.
	 *
	 * @param variable (Variable) The variable of interest
	 * @param state (Integer) The state finding to set.  Pass null to clear any existing finding.
	 */
	void setState(Variable variable, Integer state);

	void setState(Variable variable, Integer state, Integer time);

	void setState(State state);

	void setState(State state, Integer time);

	/** Sets the finding for the given discrete node.
	 *
	 * @param node (Node) The node of interest
	 * @param state (Integer) The state finding to set.  Pass null to clear any existing finding.
	 */
	void setState(Node node, Integer state);

	/** Sets the finding for the given discrete Node at the given (time) index.
	 *
	 * @param node (Node) The node of interest.
	 * @param state (Integer) The state finding to set.  Pass null to clear any existing finding.
	 * @param time (Integer) The time index (Only applicable for temporal models). Pass null for the prior time slice.
	 */
	void setState(Node node, Integer state, Integer time);

	Double get(Variable variable);

	Double get(Variable variable, Integer time);

	/**
	 * Here startTime is an int, so unlike the Integer overloads null cannot be passed.
	 */
	void get(Variable variable, Double[] array, int arrayIndex, int startTime, int count);

	void get(Node node, Double[] array, int arrayIndex, int startTime, int count);

	Double get(Node node);

	Double get(Node node, Integer time);

	void set(Variable variable, Double value);

	void set(Variable variable, Double value, Integer time);

	void set(Node node, Double value, Integer time);


	void set(Variable variable, Double[] array, int arrayIndex, int startTime, int count);

	void set(Node node, Double[] array, int arrayIndex, int startTime, int count);

	void set(Node node, Double state);



	void getStates(Variable variable, double[] states);

	void getStates(Node node, double[] states);

	void getStates(Variable variable, double[] states, Integer time);

	void getStates(Node node, double[] states, Integer time);

	/** Fills a table with the corresponding evidence states.
	 * @param table
	 */
	void getStates(Table table);

	void setStates(Variable variable, double[] newStates);

	void setStates(Node node, double[] newStates);


	void setStates(Variable variable, double[] newStates, Integer time);

	void setStates(Node node, double[] newStates, Integer time);

}
