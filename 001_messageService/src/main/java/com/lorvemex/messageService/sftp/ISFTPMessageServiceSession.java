package com.lorvemex.messageService.sftp;

import com.lorvemex.messageService.IMessageServiceSession;

/**
 * The interface class for SFTP messaging service.
 *
 */
public interface ISFTPMessageServiceSession extends IMessageServiceSession
{

}
