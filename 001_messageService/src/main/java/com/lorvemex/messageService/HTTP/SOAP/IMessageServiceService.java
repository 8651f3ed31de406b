package com.lorvemex.messageService.HTTP.SOAP;

import com.lorvemex.core.application.process.IApplicationProcessData;

/**
 * Interface for a Web Service service class providing access to a message 
 * queue service.
 */
public interface IMessageServiceService
{
    /**
     * Initialise this service with the given process input data.
     * This includes configuration properties.
     * 
     * @param processData the IApplicationProcessData for the process that has
     * instantiated this service
     */
    public void setProcessInputData(IApplicationProcessData processData);

    /**
     * Get the input data for the process that instantiated this service
     * 
     * @return the input data for the control process 
     */
    public IApplicationProcessData getProcessInputData();
}
