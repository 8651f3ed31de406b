/*
 * Builds two consumer definitions from XML strings through the shared deserializer. The
 * deserializer picks the class from the root element's name in the core namespace. The test then
 * checks the fields each element fills in. The second definition is written back to XML and read
 * again, to show that the written form survives a round trip.
 */
package com.lorvemex.messageService.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.xml.XMLDeserializerUtil;
import com.lorvemex.core.xml.XMLSerializerUtil;

import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** The queue consumer service definitions read from a host's XML, as the project registers them. */
class ServiceDefinitionXMLTest {

    @Test
    void definitionsAreReadFromXML() throws Exception {
        // The root element name alone chooses the class; a different mapping would make this cast
        // throw ClassCastException.
        QueueConsumerServiceDefinition plain = (QueueConsumerServiceDefinition) XMLDeserializerUtil.getInstance().createFromXML(
                "<core:queueConsumerServiceDefinition xmlns:core=\"http://www.lorvemex.com/core\">"
                + "<core:consumerClientId>plainClient</core:consumerClientId>"
                + "<core:failedConnectionPointId>failed</core:failedConnectionPointId>"
                + "</core:queueConsumerServiceDefinition>");
        // Checks the exact class, because an instance of a subclass would pass the cast above but
        // fail here.
        assertEquals(QueueConsumerServiceDefinition.class, plain.getClass());
        assertEquals(List.of("plainClient", "failed"), List.of(plain.getConsumerClientId(), plain.getFailedConnectionPointId()));

        // The o prefix is declared on the root so that the text "o:order" inside payloadQName can
        // resolve to the namespace urn:orders.
        String xml = "<core:multiThreadedQueueConsumerServiceDefinition xmlns:core=\"http://www.lorvemex.com/core\""
                + " xmlns:o=\"urn:orders\">"
                + "<core:connectedProcessId>consumer</core:connectedProcessId>"
                + "<core:connectionPointId>in</core:connectionPointId>"
                + "<core:payloadHandlerProcessId>handle</core:payloadHandlerProcessId>"
                + "<core:payloadQNames><core:payloadQName>o:order</core:payloadQName></core:payloadQNames>"
                + "<core:idleTimeMs>500</core:idleTimeMs>"
                + "<core:retryCount>3</core:retryCount>"
                + "<core:retryDelay>2000</core:retryDelay>"
                + "<core:retryConnectionPointId>retry</core:retryConnectionPointId>"
                + "</core:multiThreadedQueueConsumerServiceDefinition>";
        MultiThreadedQueueConsumerServiceDefinition threaded =
                (MultiThreadedQueueConsumerServiceDefinition) XMLDeserializerUtil.getInstance().createFromXML(xml);
        // The literals 500, 3 and 2000 box to Integer, so a getter typed long would box to Long
        // and fail this list comparison. The QName compares by namespace URI and local part, not
        // by prefix.
        assertEquals(List.of("consumer", "handle", "in", 500, 3, 2000, "retry", new QName("urn:orders", "order")),
                List.of(threaded.getConnectedProcessId(), threaded.getPayloadHandlerProcessId(), threaded.getConnectionPointId(),
                        threaded.getIdleTimeMs(), threaded.getRetryCount(), threaded.getRetryDelay(),
                        threaded.getRetryConnectionPointId(), threaded.getPayloadQNames().get(0)));
        String written = XMLSerializerUtil.getInstance().getXML(threaded);
        // The re-read object's XML is compared with the first written text rather than with the
        // input string, so output formatting may differ from the hand-written XML.
        assertEquals(written, XMLSerializerUtil.getInstance().getXML(XMLDeserializerUtil.getInstance().createFromXML(written)));
    }
}
