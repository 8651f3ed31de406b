package com.lorvemex.messageService;

import com.lorvemex.messageService.message.IMessage;

/**
 * SequencedMessageQueue marker interface.
 *
 * @see IMessageQueue
 */
public interface ISequencedMessageQueue extends IMessageQueue<IMessage> {
}
