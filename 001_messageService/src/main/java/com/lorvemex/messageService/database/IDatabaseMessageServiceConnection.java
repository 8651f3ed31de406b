/*
 * Connection that can name the datasource its sessions should use.
 */
package com.lorvemex.messageService.database;

import com.lorvemex.messageService.IMessageServiceConnection;

public interface IDatabaseMessageServiceConnection 
    extends IMessageServiceConnection
{
    String getDatasourceName();
}
