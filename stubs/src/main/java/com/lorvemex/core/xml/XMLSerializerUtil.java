package com.lorvemex.core.xml;

import com.lorvemex.core.entities.XMLSerializationException;

import java.io.StringWriter;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/** Stand-in for the framework's XML serializer: JAXB marshal of an object bound by its class. */
public class XMLSerializerUtil {

    private static final XMLSerializerUtil INSTANCE = new XMLSerializerUtil();

    private XMLSerializerUtil() {
    }

    public static XMLSerializerUtil getInstance() {
        return INSTANCE;
    }

    public String getXML(Object object) throws XMLSerializationException {
        if (object == null) {
            throw new XMLSerializationException("No object to serialize");
        }
        try {
            Marshaller marshaller = XMLDeserializerUtil.getContext(object.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            marshaller.marshal(object, out);
            return out.toString();
        } catch (JAXBException | ClassNotFoundException e) {
            throw new XMLSerializationException("Cannot serialize " + object.getClass().getName(), e);
        }
    }

    public void writeXML(Object object, IXMLWriter writer) throws XMLSerializationException {
        writer.write(getXML(object));
    }
}
