/*
 * Streams a fixed double array as XML through ParameterLearningUtils, for callers that take a
 * WriteStreamAction.
 */
package com.selreto.learning.parameters;

import com.selreto.WriteStreamAction;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

final class DoubleArrayWriter implements WriteStreamAction {

    private double[] values;

    DoubleArrayWriter(double[] values) {
        this.values = values;
    }

    @Override
    public final void write(OutputStream stream) {
        try {
            ParameterLearningUtils.writeDoubleArrayXml(values, stream);
        } catch (XMLStreamException ex) {
            // write cannot declare XMLStreamException, so it is rethrown unchecked.
            throw new RuntimeException(ex);
        }

    }

}
