/*
 * Session contract that exposes its data access session, carries the exclusive flag, and can
 * register a queue for management.
 */
package com.lorvemex.messageService.database;

import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.queues.connection.IExclusiveQueueSessionSupport;
import com.lorvemex.messageService.IMessageServiceSession;

public interface IDatabaseMessageServiceSession extends IMessageServiceSession, IExclusiveQueueSessionSupport
{
    public IDataAccessSession getDataAccessSession();

    public void registerQueue(String queueName);
}
