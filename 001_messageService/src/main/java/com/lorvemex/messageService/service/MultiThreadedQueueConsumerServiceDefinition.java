package com.lorvemex.messageService.service;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.utilities.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * This class holds the definition of a multi-threaded queue consumer.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MultiThreadedQueueConsumerServiceDefinition", namespace = "http://www.lorvemex.com/core",
    propOrder = {
              "retryCount",
              "retryDelay",
              "retryConnectedProcessId",
              "retryConnectionPointId"
})
@XmlRootElement(name = "multiThreadedQueueConsumerServiceDefinition", namespace = "http://www.lorvemex.com/core")
public class MultiThreadedQueueConsumerServiceDefinition extends QueueConsumerServiceDefinition implements IMultiThreadedQueueConsumerServiceDefinition
{
    private static final Logger logger = Logger.getLogger(MultiThreadedQueueConsumerServiceDefinition.class);

    private static final long serialVersionUID = 1L;
    public static final String ENTITY_NAME = "multiThreadedQueueConsumerServiceDefinition";
    // ENTITY_NAME must stay equal to the @XmlRootElement name on this class, because the QName
    // built here identifies the same element.
    public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", ENTITY_NAME, "core");

    public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.MultiThreadedQueueConsumerServiceDefinition";
    // The data type is bound to the interface name rather than to this class.
    public static final IApplicationProcessDataType ENTITY_DATA_TYPE = new ApplicationProcessDataType(ENTITY_DATA_TYPE_NAME, IMultiThreadedQueueConsumerServiceDefinition.class.getName());


    // These fields are boxed so an unset value stays null and is left out of the XML. JAXB writes
    // them after the inherited fields, in the propOrder given on the class.
    private Integer retryDelay;
    private Integer retryCount;
    private String retryConnectedProcessId;
    private String retryConnectionPointId;
    

    /**
     * Sets the retry delay property.
     *
     * @param retryDelay The retry delay.
     * @throws PropertyValidationException
     */
    @Override
    public void setRetryDelay(int retryDelay) throws PropertyValidationException
    {
        this.retryDelay = retryDelay;
    }

    /**
     * Gets the retry delay property.
     *
     * @return The dispatch retry delay.
     */
    @Override
    public int getRetryDelay()
    {
        // An unset delay reads as 0, so callers cannot tell it apart from an explicit 0.
        return retryDelay != null ? retryDelay : 0;
    }

    /**
     * Sets the retry count property.
     *
     * @param retryCount The retry count.
     * @throws PropertyValidationException
     */
    @Override
    public void setRetryCount(int retryCount) throws PropertyValidationException
    {
        this.retryCount = retryCount;
    }

    /**
     * Gets the retry count property.
     *
     * @return The dispatch retry count.
     */
    @Override
    public int getRetryCount()
    {
        // An unset count reads as 0, the same as an explicit 0.
        return retryCount != null ? retryCount : 0;
    }

    /**
     * Sets the connected process id.
     *
     * @param connectedProcessId The connected process id.
     * @throws PropertyValidationException
     */
    @Override
    public void setRetryConnectedProcessId(String connectedProcessId) throws PropertyValidationException
    {
        this.retryConnectedProcessId = connectedProcessId;
    }

    /**
     * Gets the connected process id.
     *
     * @return The connected process id.
     */
    @Override
    public String getRetryConnectedProcessId()
    {
        // Unlike the id getters in the base class, this returns null when unset, not an empty
        // string.
        return retryConnectedProcessId;
    }

    /**
     * Sets the connection point id.
     *
     * @param connectionPointId The connection point id.
     * @throws PropertyValidationException
     */
    @Override
    public void setRetryConnectionPointId(String connectionPointId) throws PropertyValidationException
    {
        this.retryConnectionPointId = connectionPointId;
    }

    /**
     * Gets the connection point id.
     *
     * @return The connection point id.
     */
    @Override
    public String getRetryConnectionPointId()
    {
        return retryConnectionPointId;
    }

    // Reports the multi-threaded data type in place of the base queue consumer type.
    @Override
    public IApplicationProcessDataType getEntityDataType()
    {
        return ENTITY_DATA_TYPE;
    }

    // Must match the @XmlRootElement name of this class, not the one in the base class.
    @Override
    public QName getEntityQName()
    {
        return ENTITY_QNAME;
    }
}
