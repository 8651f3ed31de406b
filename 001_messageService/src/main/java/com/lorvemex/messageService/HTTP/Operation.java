package com.lorvemex.messageService.HTTP;

/**
 * Represents the operations that can be performed by a request.
 */
public enum Operation
{
    /**
     * Names travel over the wire as text, so renaming a constant breaks compatibility with peers
     * that use the old name.
     */
    SEND, READ, ACK, SUBSCRIBE, UNSUBSCRIBE, PING
}
