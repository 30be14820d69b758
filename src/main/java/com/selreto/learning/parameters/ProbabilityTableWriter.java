/*
 * Writes probability tables grouped by variable family as XML, passing each value array through
 * unchanged and supplying no weights.
 */
package com.selreto.learning.parameters;

import com.selreto.WriteStreamAction;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

final class ProbabilityTableWriter implements WriteStreamAction {

    private VariableFamily[] families;
    private Double[][][] probabilities;

    ProbabilityTableWriter(VariableFamily[] families, Double[][][] probabilities) {
        this.families = families;
        this.probabilities = probabilities;
    }

    @Override
    public final void write(OutputStream stream) {
        try {
            // The first function extracts the values written for each entry; returning the array
            // itself writes the probabilities as they are.
            ParameterLearningUtils.writeGroupedValues(families, probabilities, new UnaryFunction<Double[], Double[]>() {
                @Override
                public final Double[] apply(Double[] arg) {
                    return arg;
                }
            }, new UnaryFunction() { // no weights
                @Override
                public final Object apply(Object arg) {
                    return null;
                }
            }, stream);
        } catch (XMLStreamException ex) {
            // write cannot declare XMLStreamException, so it is wrapped unchecked.
            throw new RuntimeException(ex);
        }

    }
}
