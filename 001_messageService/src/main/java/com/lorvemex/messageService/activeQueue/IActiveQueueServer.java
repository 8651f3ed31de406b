/*
 * Server contract for active queues, keyed by IActiveQueueKey, adding no members of its own.
 */
package com.lorvemex.messageService.activeQueue;

import com.lorvemex.core.servers.IServer;

public interface IActiveQueueServer extends IServer<IActiveQueueKey, IActiveQueue> { }
