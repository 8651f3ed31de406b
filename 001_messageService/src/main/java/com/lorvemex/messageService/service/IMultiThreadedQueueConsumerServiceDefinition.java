/*
 * Extends the queue consumer definition with the multi-threaded service definition and adds retry
 * settings: a delay and a count as ints, plus the process id and connection point id of a retry
 * target. Each setter may throw PropertyValidationException.
 */
package com.lorvemex.messageService.service;

import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.services.definitions.IMultiThreadedServiceDefinition;

public interface IMultiThreadedQueueConsumerServiceDefinition extends IQueueConsumerServiceDefinition, IMultiThreadedServiceDefinition
{
    public void setRetryDelay(int retryDelay) throws PropertyValidationException;
    public int getRetryDelay();
    public void setRetryCount(int retryCount) throws PropertyValidationException;
    public int getRetryCount();
    public void setRetryConnectedProcessId(String connectedProcessId) throws PropertyValidationException;
    public String getRetryConnectedProcessId();
    public void setRetryConnectionPointId(String connectionPointId) throws PropertyValidationException;
    public String getRetryConnectionPointId();
}
