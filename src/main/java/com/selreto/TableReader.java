package com.selreto;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Reads the values of a table element, in the order of the given iterator. */
final class TableReader {

    private final TableIterator iterator;
    private final int size;

    TableReader(TableIterator iterator, int size) {
        this.iterator = iterator;
        this.size = size;
    }

    /** The node is named in errors only: the element must hold exactly size values. */
    void read(XMLStreamReader reader, Node node) throws XMLStreamException {
        int valueCount = NetworkSerializer.readDoubles(reader, new ValueSink() {
            @Override
            public void accept(double value) {
                iterator.setValue(value);
                iterator.increment();
            }
        }, size);
        if (valueCount != size) {
            throw new XMLStreamException(String.format("Invalid number of table values for node [%s]", node.getName()));
        }
    }
}
