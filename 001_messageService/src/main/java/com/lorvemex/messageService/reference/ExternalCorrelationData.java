/*
 * Holds one external correlation record: a correlation id that links an external reference to an
 * internal reference, plus a last-update time and a separate storage id. Each reference is a
 * ReferenceData holding a type and a value. The constructor pre-builds both references through the
 * entity factory, and the setters replace them. getKey and setKeyProperties move only the
 * correlation id between this entity and its ExternalCorrelationDataKey. JAXB annotations bind the
 * fields straight to an element in the core namespace.
 */
package com.lorvemex.messageService.reference;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.factories.EntityFactory;
import com.lorvemex.core.factories.UnknownEntityException;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.validators.ValidateString;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Field access means JAXB reads and writes the fields, not the getters. propOrder fixes the
 * element order as id, external reference, internal reference, then last update. Static fields are
 * not bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExternalCorrelationData", namespace = "http://www.lorvemex.com/core", propOrder = {"correlationDataId",
                                                                                    "externalReference",
                                                                                    "internalReference",
                                                                                    "lastUpdated"
                                                                                    })
@XmlRootElement(name = "externalCorrelationData", namespace = "http://www.lorvemex.com/core")
public class ExternalCorrelationData implements IExternalCorrelationData
    {

    //
    // Public static constants
    //

    public static final String ENTITY_NAME = "externalCorrelationData";
    public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", ENTITY_NAME, "core");
    public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.ExternalCorrelationData";
    // Pairs the data type name with the interface class name, so the type is described by
    // IExternalCorrelationData rather than by this implementation; getEntityDataType returns this
    // one shared instance.
    public static final IApplicationProcessDataType ENTITY_DATA_TYPE = new ApplicationProcessDataType(ENTITY_DATA_TYPE_NAME, IExternalCorrelationData.class.getName());
    
    //
    // Private static constants
    //
    
    private static final Logger logger = Logger.getLogger(ExternalCorrelationData.class);
    private static final long serialVersionUID = 1L;
    
    //
    // Private member variables
    //
    
    private String correlationDataId = null;
    // The field is typed by the interface, so type tells JAXB to create a ReferenceData when
    // unmarshalling; the same holds for internalReference below.
    @XmlElement(type = ReferenceData.class)
    private IReferenceData externalReference = null;
    @XmlElement(type = ReferenceData.class)
    private IReferenceData internalReference = null; 
    private Date lastUpdated = null;
    // Being transient, the id never appears in the XML, and it is separate from correlationDataId,
    // which alone forms the key.
    @XmlTransient
    private String id = null;
		
    //
    // Public constants
    //
    
    public static final int MAX_CORRELATION_ID_LENGTH = 44;
    
    //
    // Constructor
    //
		
    public ExternalCorrelationData()
        {
        try
            {
            // Each reference is requested separately from the factory by the ReferenceData QName
            // and cast to IReferenceData; a factory result of another type would throw
            // ClassCastException, which this catch does not handle.
            externalReference = (IReferenceData)EntityFactory.getInstance().getEntityByName(ReferenceData.ENTITY_QNAME);
            internalReference = (IReferenceData)EntityFactory.getInstance().getEntityByName(ReferenceData.ENTITY_QNAME);
            }
        catch (UnknownEntityException e)
            {
            // On UnknownEntityException the failure is only logged and the constructor still
            // returns, so any reference not yet assigned stays null.
            logger.log(1000, "Failed to construct references", e);            
            }
        }
    
    //
    // Property methods
    //	
		
    @Override
    @ValidateString( maxLength = MAX_CORRELATION_ID_LENGTH )
    public void setCorrelationDataId(final String correlationDataId)
        {
        // The 44-character limit is declared through @ValidateString; this body stores the value
        // as given, null included, without checking it.
        this.correlationDataId = correlationDataId;
        }

            
    @Override
    public String getCorrelationDataId()
        {
        return this.correlationDataId;
        }
    
    
    @Override
    public void setExternalReference(final IReferenceData externalReference) throws PropertyValidationException
        {
        this.externalReference = externalReference;        
        }

    @Override
    public IReferenceData getExternalReference()
        {
        return this.externalReference;
        }
    
    
    @Override
    public void setInternalReference(final IReferenceData internalReference) throws PropertyValidationException
        {
        this.internalReference = internalReference;        
        }

    @Override
    public IReferenceData getInternalReference()
        {
        return this.internalReference;
        }
    
    public void setLastUpdated(final Date lastUpdated) throws PropertyValidationException
        {
        this.lastUpdated = lastUpdated;        
        }

    public Date getLastUpdated()
        {
        return this.lastUpdated;
        }
    
    //
    // IEntity methods
    //
    
    @Override
    public IExternalCorrelationDataKey getKey()
        {
        // A new key is built on each call from the current correlation id, so a key already handed
        // out does not follow later changes to this entity; a null id gives a key holding null.
        return new ExternalCorrelationDataKey(this.correlationDataId);
        }


    @Override
    public void setKeyProperties(final IExternalCorrelationDataKey key)
        {
        // Only the correlation id is copied; a null key throws NullPointerException, and the
        // references, storage id and timestamp are left unchanged.
        this.correlationDataId = key.getCorrelationDataId();
        }
    
    public String getId()
        {
        return this.id;
        }

    public void setId(final String id)
        {
            this.id = id;
        }
    
    public IApplicationProcessDataType getEntityDataType()
        {
        return ENTITY_DATA_TYPE;
        }
    
    @Override
    public QName getEntityQName()
        {
        return ENTITY_QNAME;
        }

    }
