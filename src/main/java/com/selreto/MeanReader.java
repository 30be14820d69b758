package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the means of a Gaussian, row by row and head by head, with the rows and heads in the
 * file's order.
 */
final class MeanReader {

    private final CLGaussian gaussian;
    private final VariableMap heads;
    private final int headCount;
    private final TableAccessor rows;

    MeanReader(CLGaussian gaussian, List<VariableContext> heads, List<VariableContext> discrete) {
        this.gaussian = gaussian;
        this.heads = new VariableMap(gaussian.getSortedContinuousHead(), heads);
        this.headCount = heads.size();
        this.rows = new TableAccessor(gaussian.getTable(), discrete);
    }

    /** The node is named in errors only: the element must hold exactly one value for each entry. */
    void read(XMLStreamReader reader, Node node) throws XMLStreamException {
        final int size = gaussian.getTable().size() * headCount;
        int valueCount = NetworkSerializer.readDoubles(reader, new ValueSink() {
            private int count;

            @Override
            public void accept(double value) {
                int row = rows.getTableIndex(count / headCount);
                gaussian.setMean(row, heads.get(count % headCount), value);
                count++;
            }
        }, size);
        if (valueCount != size) {
            throw new XMLStreamException(String.format("Invalid number of mean values for node [%s]", node.getName()));
        }
    }
}
