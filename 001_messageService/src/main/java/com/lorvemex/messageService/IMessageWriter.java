/*
 * Narrows the generic queue writer to elements that are messages.
 */
package com.lorvemex.messageService;

import com.lorvemex.core.queues.IQueueWriter;
import com.lorvemex.messageService.message.IMessage;

public interface IMessageWriter<T extends IMessage> extends IQueueWriter<T> {
}
