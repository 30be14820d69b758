/*
 * Fills a Gaussian's weights from the list of doubles in an XML element. The file's values run by
 * discrete table entry, then by head, then by tail, which changes fastest. The constructor
 * resolves the three context lists once into maps and a table accessor, so read only turns a
 * running count into those positions.
 */
package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the weights of a Gaussian, by row, head and tail, each in the file's order.
 */
final class WeightReader {

    private final CLGaussian gaussian;
    private final VariableMap heads;
    private final VariableMap tails;
    private final int headCount;
    private final int tailCount;
    /**
     * Maps the file's n-th discrete combination to its index in the Gaussian's table.
     */
    private final TableAccessor rows;

    WeightReader(CLGaussian gaussian, List<VariableContext> heads, List<VariableContext> tails, List<VariableContext> discrete) {
        this.gaussian = gaussian;
        this.heads = new VariableMap(gaussian.getSortedContinuousHead(), heads);
        this.tails = new VariableMap(gaussian.getSortedContinuousTail(), tails);
        this.headCount = heads.size();
        this.tailCount = tails.size();
        this.rows = new TableAccessor(gaussian.getTable(), discrete);
    }

    /** The node is named in errors only: the element must hold exactly one value for each entry. */
    void read(XMLStreamReader reader, Node node) throws XMLStreamException {
        // One value per table entry, head and tail: 4 entries, 2 heads and 3 tails need 24.
        final int size = gaussian.getTable().size() * headCount * tailCount;
        int valueCount = NetworkSerializer.readDoubles(reader, new ValueSink() {
            private int count;

            @Override
            public void accept(double value) {
                int perRow = headCount * tailCount;
                // For example, with 2 heads and 3 tails, value 13 goes to combination 13 / 6 = 2,
                // head 1 / 3 = 0 and tail 1 % 3 = 1.
                int row = rows.getTableIndex(count / perRow);
                int rest = count % perRow;
                gaussian.setWeight(row, heads.get(rest / tailCount), tails.get(rest % tailCount), value);
                count++;
            }
        }, size);
        if (valueCount != size) {
            throw new XMLStreamException(String.format("Invalid number of weight values for node [%s]", node.getName()));
        }
    }
}
