package com.lorvemex.messageService.message;

import com.lorvemex.core.servers.IServer;

/**
 * Server to manage message pointers.
 *
 */

public interface IMessagePointerServer extends
  IServer<IMessagePointerKey, IMessagePointer> {

}
