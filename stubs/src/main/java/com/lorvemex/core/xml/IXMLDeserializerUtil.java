package com.lorvemex.core.xml;

import com.lorvemex.core.entities.XMLParseException;

import java.io.InputStream;

/** Stand-in for the framework's XML deserializer: an object from XML, chosen by the root element. */
public interface IXMLDeserializerUtil {

    Object createFromXML(String xml) throws XMLParseException;

    Object createFromXML(InputStream in) throws XMLParseException;
}
