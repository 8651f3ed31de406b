package com.lorvemex.core.xml;

/** Stand-in for the framework's in-memory XML writer; toString() gives the XML written. */
public class StringBufferXMLWriter implements IXMLWriter {

    private final StringBuffer buffer = new StringBuffer();

    public StringBufferXMLWriter() {
    }

    @Override
    public void write(String xml) {
        buffer.append(xml);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
