/*
 * Property contract for a queue consumer definition. It covers the process and connection point
 * the consumer is wired to, and a second such pair for failures. It also covers the payload QNames
 * with the id of the process that handles payloads, an idle time in milliseconds and a consumer
 * client id. Every setter declares PropertyValidationException, so an implementation may reject a
 * value.
 */
package com.lorvemex.messageService.service;

import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.services.definitions.IServiceDefinition;

import java.util.List;

import javax.xml.namespace.QName;

public interface IQueueConsumerServiceDefinition extends IServiceDefinition
{
    void setConnectedProcessId(String connectedProcessId) throws PropertyValidationException;
    String getConnectedProcessId();
    void setConnectionPointId(String connectionPointId) throws PropertyValidationException;
    String getConnectionPointId();
    void setPayloadQNames(List<QName> payloadQNames) throws PropertyValidationException;
    List<QName> getPayloadQNames();
    void setPayloadHandlerProcessId(String payloadHandlerProcessId) throws PropertyValidationException;
    String getPayloadHandlerProcessId();
    void setFailedConnectedProcessId(String connectedProcessId) throws PropertyValidationException;
    String getFailedConnectedProcessId();
    void setFailedConnectionPointId(String connectionPointId) throws PropertyValidationException;
    String getFailedConnectionPointId();
    void setIdleTimeMs(int idleTimeMs) throws PropertyValidationException;
    int getIdleTimeMs();
    String getConsumerClientId();
    public void setConsumerClientId(String clientId) throws PropertyValidationException;
}
