package com.lorvemex.core.xml;

import com.lorvemex.core.entities.XMLParseException;
import com.lorvemex.core.factories.EntityFactory;
import com.lorvemex.core.persistence.mapping.EntityMapping;

import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * Stand-in for the framework's XML deserializer: JAXB unmarshal by root element over the entity
 * classes registered with the entity factory (and the framework's entity mapping class).
 */
public class XMLDeserializerUtil implements IXMLDeserializerUtil {

    private static final XMLDeserializerUtil INSTANCE = new XMLDeserializerUtil();

    private static Set<Class<?>> classes;
    private static JAXBContext context;

    /**
     * The JAXB context over the entity factory's registered classes, the framework's entity mapping
     * class and the extra class; rebuilt when that set of classes grows.
     */
    static synchronized JAXBContext getContext(Class<?> extra) throws JAXBException, ClassNotFoundException {
        Set<Class<?>> wanted = new LinkedHashSet<>(EntityFactory.getInstance().getRegisteredClasses());
        wanted.add(EntityMapping.class);
        if (extra != null) {
            wanted.add(extra);
        }
        if (context == null || !classes.containsAll(wanted)) {
            if (classes != null) {
                wanted.addAll(classes);
            }
            context = JAXBContext.newInstance(wanted.toArray(new Class<?>[0]));
            classes = wanted;
        }
        return context;
    }

    private XMLDeserializerUtil() {
    }

    public static IXMLDeserializerUtil getInstance() {
        return INSTANCE;
    }

    @Override
    public Object createFromXML(String xml) throws XMLParseException {
        return unmarshal(new StreamSource(new StringReader(xml)));
    }

    @Override
    public Object createFromXML(InputStream in) throws XMLParseException {
        return unmarshal(new StreamSource(in));
    }

    private Object unmarshal(Source source) throws XMLParseException {
        try {
            return JAXBIntrospector.getValue(getContext(null).createUnmarshaller().unmarshal(source));
        } catch (JAXBException | ClassNotFoundException e) {
            throw new XMLParseException("Cannot parse the XML", e);
        }
    }
}
