/*
 * Contract for an external correlation record: a keyed entity, with IExternalCorrelationDataKey as
 * its key type, that is also timestamped. It exposes the correlation id and the external and
 * internal references, whose setters may throw PropertyValidationException.
 */
package com.lorvemex.messageService.reference;

import com.lorvemex.core.entities.IKeyedEntity;
import com.lorvemex.core.entities.ITimestampedEntity;
import com.lorvemex.core.entities.PropertyValidationException;

public interface IExternalCorrelationData extends IKeyedEntity<IExternalCorrelationDataKey>,
                                                  ITimestampedEntity
    {
    public void setCorrelationDataId(String correlationDataId);
    public String getCorrelationDataId();

    public void setExternalReference(IReferenceData externalReference) throws PropertyValidationException;
    public IReferenceData getExternalReference();

    public void setInternalReference(IReferenceData internalReference) throws PropertyValidationException;
    public IReferenceData getInternalReference();

    }
