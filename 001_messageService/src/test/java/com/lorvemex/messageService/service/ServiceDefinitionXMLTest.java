package com.lorvemex.messageService.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.factories.EntityFactory;
import com.lorvemex.core.xml.XMLDeserializerUtil;
import com.lorvemex.core.xml.XMLSerializerUtil;

import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** Job 5: the queue consumer service definitions through the framework's XML utilities, registered as the host registers them. */
class ServiceDefinitionXMLTest {

    @Test
    void definitionsAreReadBackAsWritten() throws Exception {
        for (Class<?> type : List.of(QueueConsumerServiceDefinition.class, MultiThreadedQueueConsumerServiceDefinition.class)) {
            String name = type.getSimpleName();
            EntityFactory.getInstance().registerEntity(Character.toLowerCase(name.charAt(0)) + name.substring(1),
                    "http://www.lorvemex.com/core", type.getName(), null, null);
        }
        MultiThreadedQueueConsumerServiceDefinition threaded = new MultiThreadedQueueConsumerServiceDefinition();
        threaded.setConnectedProcessId("consumer");
        threaded.setConnectionPointId("in");
        threaded.setPayloadHandlerProcessId("handle");
        threaded.setPayloadQNames(List.of(new QName("urn:orders", "order")));
        threaded.setIdleTimeMs(500);
        threaded.setRetryCount(3);
        threaded.setRetryDelay(2000);
        threaded.setRetryConnectionPointId("retry");
        QueueConsumerServiceDefinition plain = new QueueConsumerServiceDefinition();
        plain.setConsumerClientId("plainClient");
        plain.setFailedConnectionPointId("failed");

        Object read = null;
        for (QueueConsumerServiceDefinition definition : List.of(plain, threaded)) {
            String xml = XMLSerializerUtil.getInstance().getXML(definition);
            read = XMLDeserializerUtil.getInstance().createFromXML(xml);
            assertEquals(definition.getClass(), read.getClass(), xml);
            assertEquals(xml, XMLSerializerUtil.getInstance().getXML(read));
        }
        threaded = (MultiThreadedQueueConsumerServiceDefinition) read;
        assertEquals(List.of("handle", "in", 500, 3, 2000, "retry", new QName("urn:orders", "order")),
                List.of(threaded.getPayloadHandlerProcessId(), threaded.getConnectionPointId(), threaded.getIdleTimeMs(),
                        threaded.getRetryCount(), threaded.getRetryDelay(), threaded.getRetryConnectionPointId(),
                        threaded.getPayloadQNames().get(0)));
    }
}
