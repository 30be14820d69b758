package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the covariances of a Gaussian: for each row, the upper triangle of its matrix, row of the
 * matrix by row, with the rows and heads in the file's order.
 */
final class CovarianceReader {

    private final CLGaussian gaussian;
    private final VariableMap heads;
    private final int headCount;
    private final TableAccessor rows;

    CovarianceReader(CLGaussian gaussian, List<VariableContext> heads, List<VariableContext> discrete) {
        this.gaussian = gaussian;
        this.heads = new VariableMap(gaussian.getSortedContinuousHead(), heads);
        this.headCount = heads.size();
        this.rows = new TableAccessor(gaussian.getTable(), discrete);
    }

    /** The node is named in errors only: the element must hold exactly one value for each entry. */
    void read(XMLStreamReader reader, Node node) throws XMLStreamException {
        final int size = gaussian.getTable().size() * headCount * (headCount + 1) / 2;
        int valueCount = NetworkSerializer.readDoubles(reader, new ValueSink() {
            private int row;
            private int head1;
            private int head2;

            @Override
            public void accept(double value) {
                gaussian.setCovariance(rows.getTableIndex(row), heads.get(head1), heads.get(head2), value);
                if (++head2 == headCount) {
                    if (++head1 == headCount) {
                        head1 = 0;
                        row++;
                    }
                    head2 = head1;
                }
            }
        }, size);
        if (valueCount != size) {
            throw new XMLStreamException(String.format("Invalid number of covariance values for node [%s]", node.getName()));
        }
    }
}
