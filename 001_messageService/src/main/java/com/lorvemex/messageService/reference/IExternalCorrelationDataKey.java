/*
 * Key contract exposing only the correlation id, read and written as a string.
 */
package com.lorvemex.messageService.reference;

import com.lorvemex.core.entities.IEntityKey;

public interface IExternalCorrelationDataKey extends IEntityKey
    {
    public String getCorrelationDataId();
    public void setCorrelationDataId(String correlationDataId);
    }
