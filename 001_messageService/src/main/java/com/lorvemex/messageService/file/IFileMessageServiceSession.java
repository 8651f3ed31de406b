/*
 * Marks file-backed sessions; it adds nothing to IMessageServiceSession.
 */
package com.lorvemex.messageService.file;

import com.lorvemex.messageService.IMessageServiceSession;

public interface IFileMessageServiceSession extends IMessageServiceSession {

 
}
