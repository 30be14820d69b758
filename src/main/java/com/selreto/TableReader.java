package com.selreto;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Reads the values of a table element, in the order of the given iterator. */
final class TableReader {

    private final TableIterator iterator;

    TableReader(TableIterator iterator) {
        this.iterator = iterator;
    }

    /** The node is named in errors only. */
    void read(XMLStreamReader reader, Node node) throws XMLStreamException {
        NetworkSerializer.readDoubles(reader, new ValueSink() {
            @Override
            public void accept(double value) {
                iterator.setValue(value);
                iterator.increment();
            }
        });
    }
}
