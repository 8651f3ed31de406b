package com.lorvemex.messageService.sftp;

import com.lorvemex.messageService.IMessageServiceConnection;
import com.jcraft.jsch.Session;

/**
 * Interface that defines the methods to access a sftp session
 */
public interface ISFTPMessageServiceConnection extends IMessageServiceConnection
{
    /**
     * Gives the underlying JSch session and the remote directory used as the queue location.
     */
    public Session getSFTPSession();
    public String getRemoteQueueDirectory();
}
