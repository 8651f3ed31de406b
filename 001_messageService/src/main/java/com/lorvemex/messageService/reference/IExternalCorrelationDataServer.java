/*
 * Server contract typed by the correlation key and entity, adding no methods of its own.
 */
package com.lorvemex.messageService.reference;

import com.lorvemex.core.servers.IServer;

public interface IExternalCorrelationDataServer
             extends IServer<IExternalCorrelationDataKey, IExternalCorrelationData>
    {
    
    }
