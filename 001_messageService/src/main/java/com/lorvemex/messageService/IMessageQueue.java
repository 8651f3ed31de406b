/*
 * Narrows the generic queue contract to elements that are messages.
 */
package com.lorvemex.messageService;

import com.lorvemex.core.queues.IQueue;
import com.lorvemex.messageService.message.IMessage;

public interface IMessageQueue<T extends IMessage> extends IQueue<T> {
}
