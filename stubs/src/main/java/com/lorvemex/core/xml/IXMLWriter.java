package com.lorvemex.core.xml;

/** Stand-in for the framework's XML writer: the target XMLSerializerUtil.writeXML writes to. */
public interface IXMLWriter {

    void write(String xml);
}
