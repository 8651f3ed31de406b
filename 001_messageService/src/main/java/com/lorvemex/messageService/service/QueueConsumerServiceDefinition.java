package com.lorvemex.messageService.service;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.services.definitions.ServiceDefinition;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.validators.Required;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * This class holds the definition of a queue consumer.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueueConsumerServiceDefinition", namespace = "http://www.lorvemex.com/core",
    propOrder = {
              "consumerClientId",
              "connectedProcessId",
              "connectionPointId",
              "failedConnectedProcessId",
              "failedConnectionPointId",
              "payloadHandlerProcessId",
              "payloadQNames",
              "idleTimeMs"
})
@XmlRootElement(name = "queueConsumerServiceDefinition", namespace = "http://www.lorvemex.com/core")
public class QueueConsumerServiceDefinition extends ServiceDefinition implements IQueueConsumerServiceDefinition
{
    private static final Logger logger = Logger.getLogger(QueueConsumerServiceDefinition.class);
    private static final long serialVersionUID = 1L;
    public static final String ENTITY_NAME = "queueConsumerServiceDefinition";
    // ENTITY_NAME must stay equal to the @XmlRootElement name on this class.
    public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", ENTITY_NAME, "core");

    public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.QueueConsumerServiceDefinition";
    // The data type is bound to the interface name rather than to this class.
    public static final IApplicationProcessDataType ENTITY_DATA_TYPE = new ApplicationProcessDataType(ENTITY_DATA_TYPE_NAME, IQueueConsumerServiceDefinition.class.getName());

    public static final int MAX_QUEUE_NAME_LENGTH = 100;

    // Null ids are left out of the XML. The id getters below turn null into an empty string,
    // except getConsumerClientId, which returns the null.
    private String consumerClientId = null;
    private String connectedProcessId = null;
    private String connectionPointId = null;
    private String failedConnectedProcessId = null;
    private String failedConnectionPointId = null;

    
    // Written as a payloadQNames wrapper element that holds one payloadQName element per entry.
    // The list starts out empty rather than null.
    @XmlElementWrapper(name = "payloadQNames")
    @XmlElement(name = "payloadQName")
    private List<QName> payloadQNames = new ArrayList<>();
    // Marked as required through the @Required annotation on its setter. Until it is set, the
    // getter returns an empty string.
    private String payloadHandlerProcessId = null;
    // -1 marks the idle time as not set
    private Integer idleTimeMs = -1;

    /**
     * Sets the consumer client id
     *
     * @param consumerClientId The consumer client id.
     * @throws PropertyValidationException
     */
    @Override
    public void setConsumerClientId(String consumerClientId) throws PropertyValidationException
    {
        this.consumerClientId = consumerClientId;
    }

    /**
     * Gets the consumerClientId property.
     *
     * @return The consumer client id.
     */
    @Override
    public String getConsumerClientId()
    {
        // Returns null when unset, unlike the other id getters in this class.
        return this.consumerClientId;
    }

    /**
     * Sets the connected process id.
     *
     * @param connectedProcessId The connected process id.
     * @throws PropertyValidationException
     */
    @Override
    public void setConnectedProcessId(String connectedProcessId) throws PropertyValidationException
    {
        this.connectedProcessId = connectedProcessId;
    }

    /**
     * Gets the connected process id.
     *
     * @return The connected process id.
     */
    @Override
    public String getConnectedProcessId()
    {
        // Never returns null: an unset id reads as an empty string.
        return connectedProcessId == null ? "" : connectedProcessId;
    }

    /**
     * Sets the connection point id.
     *
     * @param connectionPointId The connection point id.
     * @throws PropertyValidationException
     */
    @Override
    public void setConnectionPointId(String connectionPointId) throws PropertyValidationException
    {
        this.connectionPointId = connectionPointId;
    }

    /**
     * Gets the connection point id.
     *
     * @return The connection point id.
     */
    @Override
    public String getConnectionPointId()
    {
        return connectionPointId == null ? "" : connectionPointId;
    }

    /**
     * Gets the failed connected process id.
     *
     * @return The failed connection process id.
     */
    @Override
    public String getFailedConnectedProcessId()
    {
        return failedConnectedProcessId == null ? "" : failedConnectedProcessId;
    }

    /**
     * Sets the failed connected process id.
     *
     * @param connectedProcessId The failed connection process id.
     */
    @Override
    public void setFailedConnectedProcessId(String connectedProcessId) throws PropertyValidationException
    {
        this.failedConnectedProcessId = connectedProcessId;
    }

    /**
     * Gets the failure connection point id.
     *
     * @return The failed connection point id.
     */
    @Override
    public String getFailedConnectionPointId()
    {
        return failedConnectionPointId == null ? "" : failedConnectionPointId;
    }

    /**
     * Sets the failed connection point id.
     *
     * @param connectionPointId The failed connection point id.
     * @throws PropertyValidationException
     */
    @Override
    public void setFailedConnectionPointId(String connectionPointId) throws PropertyValidationException
    {
        this.failedConnectionPointId = connectionPointId;
    }

    /**
     * Sets the payload qnames for the data setup.
     *
     * @param payloadQNames the payload qnames.
     */
    @Override
    public void setPayloadQNames(List<QName> payloadQNames) throws PropertyValidationException
    {
        // Stores the list that was passed in, so a null list or a list shared with the caller is
        // kept exactly as given.
        this.payloadQNames = payloadQNames;
    }

    /**
     * Gets the payload qnames for the data setup.
     *
     * @return the payload qnames.
     */
    @Override
    public List<QName> getPayloadQNames()
    {
        // Returns the stored list itself, so changes made by the caller also change this
        // definition.
        return payloadQNames;
    }

    /**
     * Sets the payload handler process id property.
     *
     * @param payloadHandlerProcessId The payload handler process id.
     * @throws PropertyValidationException
     */
    @Override
    @Required
    public void setPayloadHandlerProcessId(String payloadHandlerProcessId) throws PropertyValidationException
    {
        this.payloadHandlerProcessId = payloadHandlerProcessId;
    }

    /**
     * Gets the payload handler process id property.
     *
     * @return The payload handler process id.
     */
    @Override
    public String getPayloadHandlerProcessId()
    {
        return payloadHandlerProcessId == null ? "" : payloadHandlerProcessId;
    } 

   @Override
    public int getIdleTimeMs()
    {
        // A new definition reports -1, because the field starts at -1 to mark it as not set. 0 is
        // returned only when the field holds null.
        return idleTimeMs != null ? idleTimeMs : 0;
    }
    
    @Override
    public void setIdleTimeMs(int idleTimeMs) throws PropertyValidationException
    {
        // Any int is stored here, negatives included, and no range check is made.
        this.idleTimeMs = idleTimeMs;
    }

    // The multi-threaded subclass overrides this to report its own data type.
    public IApplicationProcessDataType getEntityDataType()
    {
        return ENTITY_DATA_TYPE;
    }

    public QName getEntityQName()
    {
        return ENTITY_QNAME;
    }
}
