/*
 * Holds one reference as a type and a value, used for both sides of an external correlation
 * record. The setters store the strings as given, with length limits declared through
 * @ValidateString, and the getters turn a missing value into an empty string. JAXB binds the two
 * fields directly, type before value, in the core namespace.
 */
package com.lorvemex.messageService.reference;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.validators.ValidateString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceData", namespace = "http://www.lorvemex.com/core", propOrder = {"referenceType",
                                                                        "reference"})
@XmlRootElement(name = "referenceData", namespace = "http://www.lorvemex.com/core")
public class ReferenceData implements IReferenceData
    {

    //
    // Public static constants
    //

    public static final String ENTITY_NAME = "referenceData";
    public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", ENTITY_NAME, "core");
    public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.ReferenceData";
    // Described by the IReferenceData interface name; getEntityDataType returns this one shared
    // instance.
    public static final IApplicationProcessDataType ENTITY_DATA_TYPE = new ApplicationProcessDataType(ENTITY_DATA_TYPE_NAME, IReferenceData.class.getName());
    
    //
    // Private static constants
    //
    
    private static final Logger logger = Logger.getLogger(ReferenceData.class);
    private static final long serialVersionUID = 1L;
    
    //
    // Private member variables
    //
    
    private String referenceType = null;
    private String reference = null;
		
    //
    // Public constants
    //
    
    public static final int MAX_REFERENCE_LENGTH = 255;
    // The setter annotations refer to these limits: 255 for the value and 50 for the type. The
    // setter bodies themselves do not check length.
    public static final int MAX_REFERENCE_TYPE_LENGTH = 50;
    
    //
    // Property methods
    //	
		
    @Override
    @ValidateString( maxLength = MAX_REFERENCE_TYPE_LENGTH )
    public void setReferenceType(final String referenceType) throws PropertyValidationException
        {
        this.referenceType = referenceType;        
        }
    
    @Override
    public String getReferenceType()
        {
        // Null becomes an empty string, so this getter never returns null and callers cannot tell
        // an unset type from an empty one; getReference below does the same.
        return referenceType == null ? "" : this.referenceType;
        }
    
    
    @Override
    @ValidateString( maxLength = MAX_REFERENCE_LENGTH )
    public void setReference(final String reference) throws PropertyValidationException
        {
        // Null is stored as given and only masked on read, so with field access JAXB leaves the
        // element out of the XML while the field is null.
        this.reference = reference;        
        }

    @Override
    public String getReference()
        {
        return reference == null ? "" : this.reference;
        }
    
    //
    // IEntity methods
    //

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
