package com.lorvemex.core.utilities;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;

/** Stand-in for the framework's AxiomUtils: the SOAP factory of an envelope, and XSLT over Axiom elements. */
public class AxiomUtils {

    private AxiomUtils() {
    }

    /** The factory that built the envelope (name spelt as the framework does). */
    public static SOAPFactory getSOAPFActory(SOAPEnvelope envelope) {
        return (SOAPFactory) envelope.getOMFactory();
    }

    /** Applies the XSLT file to the element, passing the parameters; a null element stays null. */
    public static OMElement transform(OMElement element, File xslt, Map<String, String> parameters)
            throws XMLStreamException, TransformerException {
        if (element == null) {
            return null;
        }
        StringWriter source = new StringWriter();
        element.serialize(source);

        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslt));
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() != null) {
                    transformer.setParameter(parameter.getKey(), parameter.getValue());
                }
            }
        }
        StringWriter result = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(source.toString())), new StreamResult(result));

        OMElement transformed = OMXMLBuilderFactory.createOMBuilder(new StringReader(result.toString()))
                .getDocumentElement(true);
        transformed.build();
        return transformed;
    }
}
