/*
 * Key for an external correlation record, carrying only the correlation id. The base-class hooks
 * getPrimaryId and setPrimaryId and the one-row getComponents all route through that id.
 * getKeyedEntityQName names the entity being keyed, while getEntityQName names the key itself. The
 * no-argument constructor leaves the id null and gives JAXB the constructor it needs to create
 * instances.
 */
package com.lorvemex.messageService.reference;

import com.lorvemex.core.entities.BaseEntityKey;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.validators.ValidateString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExternalCorrelationDataKey", namespace = "http://www.lorvemex.com/core")        
@XmlRootElement(name = "externalCorrelationDataKey", namespace = "http://www.lorvemex.com/core")
public class ExternalCorrelationDataKey extends BaseEntityKey implements IExternalCorrelationDataKey
    {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_NAME = "externalCorrelationDataKey";
    public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", ENTITY_NAME, "core");
    public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.ExternalCorrelationDataKey";

    private String correlationDataId = null;
    
    public ExternalCorrelationDataKey(final String correlationDataId)
        {
        // Goes through the setter, so ids given here carry the same 44-character @ValidateString
        // declaration as ExternalCorrelationData.
        setCorrelationDataId(correlationDataId);
        }

    public ExternalCorrelationDataKey()
        {
        }
    
    /**
     * Returns the QName of ExternalCorrelationData, the entity this key identifies, unlike
     * getEntityQName, which returns the key's own QName.
     */
    public QName getKeyedEntityQName()
        {
        return ExternalCorrelationData.ENTITY_QNAME;
        }

    @Override
    public String getCorrelationDataId()
        {
        return this.correlationDataId;
        }
    
    @Override
    @ValidateString(maxLength = ExternalCorrelationData.MAX_CORRELATION_ID_LENGTH)
    public void setCorrelationDataId(final String correlationDataId)
        {
        this.correlationDataId = correlationDataId;
        }
    
    protected String getPrimaryId()
        {
        return getCorrelationDataId();
        }

    protected void setPrimaryId(String primaryId) throws PropertyValidationException
        {
        setCorrelationDataId(primaryId);
        }

    public String[][] getComponents()
        {
        // A new one-row array of name and value is built on each call; the value is null when no
        // id has been set.
        String[][] components = {
                { "correlationDataId", correlationDataId}};
         
        return components;
        }


    public QName getEntityQName()
        {
        return ENTITY_QNAME;
        }


    
    }
