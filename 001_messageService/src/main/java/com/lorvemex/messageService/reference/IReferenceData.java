/*
 * Entity contract for one reference: a type and a value, both strings, whose setters may throw
 * PropertyValidationException.
 */
package com.lorvemex.messageService.reference;

import com.lorvemex.core.entities.IEntity;
import com.lorvemex.core.entities.PropertyValidationException;

public interface IReferenceData extends IEntity
    {
    
    public void setReferenceType(String referenceType) throws PropertyValidationException;
    public String getReferenceType();
    
    public void setReference(String reference) throws PropertyValidationException;
    public String getReference();
    
    }
