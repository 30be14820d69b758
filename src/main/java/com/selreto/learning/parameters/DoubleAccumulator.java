/*
 * Holds one mutable double that can be added to from another accumulator and round-tripped through
 * XML as a single element A, whose attribute a carries the value in XML Schema double form;
 * readXml reads back what writeXml wrote.
 */
package com.selreto.learning.parameters;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

final class DoubleAccumulator
{
    private double value;

    public final double getValue() {
        return value;
    }

    public final void setValue(double value) {
        this.value = value;
    }

    public final void add(DoubleAccumulator other)
    {
        // Reads other.value directly, so adding an accumulator to itself doubles the value, for
        // example 2.5 becomes 5.0.
        this.value = this.value + other.value;
    }

    public final void writeXml(OutputStream stream) throws XMLStreamException
    {
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = outputFactory.createXMLStreamWriter(stream, "UTF-8");
        writer.writeStartElement("A");
        writer.writeAttribute("a", DatatypeConverter.printDouble(this.value));
        writer.writeEndElement();
        // Flushes but never closes the writer or stream, and no start-document call is made, so no
        // XML declaration precedes the element.
        writer.flush();
    }

    public final void readXml(InputStream stream) throws XMLStreamException
    {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Do not resolve external entities or DTDs
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = inputFactory.createXMLStreamReader(stream, "UTF-8");
        // Scans to the end of the document instead of stopping at the first A, so each later A
        // element overwrites the value; elements with other names are skipped.
        while (reader.hasNext()) {
            switch (reader.next())
            {
                case XMLStreamConstants.END_ELEMENT:
                    break;
                case XMLStreamConstants.START_ELEMENT:
                    String elementName = reader.getLocalName();
                    if (elementName != null && elementName.equals("A")) {
                        this.value = DatatypeConverter.parseDouble(reader.getAttributeValue("", "a"));
                    }
                    break;
            }
        }
    }
}
