/*
 * Adds getUrl, which the file session resolves into its queue root.
 */
package com.lorvemex.messageService.file;

import com.lorvemex.messageService.IMessageServiceConnection;

public interface IFileMessageServiceConnection extends IMessageServiceConnection {
	public String getUrl();
}
