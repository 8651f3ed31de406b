package com.lorvemex.messageService.database.queues;

import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.IQueueInformation;
import com.lorvemex.core.queues.IQueueListener;
import com.lorvemex.core.queues.IQueueReader;
import com.lorvemex.core.queues.IQueueWriter;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.message.IMessage;

/**
 * Lightweight handle for a local persistent queue: it carries only a name, type, id and status,
 * and hands out no readers, writers or listeners, since those belong to a message service session.
 */
public class LocalPersistentMessageQueueReference implements IQueue<IMessage>
{
    static Logger log =  Logger.getLogger(LocalPersistentMessageQueueReference.class);
    /**
     * A fresh id per instance, so two references to the same queue name still report different
     * queue ids.
     */
    String queueId = StringUtils.getVMID();

    String queueName = "";
    Status status = Status.RUNNING;
    private String queueType = "";

    public LocalPersistentMessageQueueReference(String queueName, String queueType)
    {
        this.queueName = queueName;
        this.queueType = queueType;
    }

    /**
     * Not supported for local queues. Listeners and readers must be managed
     * in a session
     */
    public String addListener(IQueueListener listener) throws QueueException
    {
        // Returns null rather than a listener id; callers must not treat the result as a handle
        // they can later remove.
        return null;
    }

    public void clear() throws QueueException
    {

    }

    public void destroy() throws QueueException
    {
        // Only flips the reported status; nothing is released and the other methods keep working
        // after this.
        status = Status.DESTROYED;
    }

    public String getQueueID() throws QueueException
    {
        return queueId;
    }

    public String getQueueName() throws QueueException
    {
        return queueName;
    }

    public Status getQueueStatus() throws QueueException
    {
        return status;
    }

    public String getQueueType() throws QueueException
    {
        return queueType;
    }

    /**
     * Not supported for local queues. Listeners and readers must be managed
     * in a session
     */
    public IQueueReader<IMessage> getReader() throws QueueException
    {
        // Thrown on every call, so callers cannot obtain a reader through this reference at all.
        throw new QueueException("CouldNotGetReader", "Message queue readers must be managed in a message service session.");
    }

    /**
     * Not supported for local queues. Listeners and readers must be managed
     * in a session
     */
    public IQueueWriter<IMessage> getWriter() throws QueueException
    {
        throw new QueueException("CouldNotGetWriter", "Message queue writers must be managed in a message service session." );
    }

    public void removeAllListeners() throws QueueException
    {
        // Do nothing - listeners managed in session
    }

    /**
     * Not supported for local queues. Listeners and readers must be managed
     * in a session
     */
    public boolean removeListener(String listenerID) throws QueueException
    {
        return false;
    }

    /**
     * Not supported for local queues. Listeners and readers must be managed
     * in a session
     */
    public boolean removeReader(String readerID) throws QueueException
    {
        return false;
    }

    /**
     * Not supported for local queues. Listeners and readers must be managed
     * in a session
     */
    public boolean removeWriter(String writerID) throws QueueException
    {
        return false;
    }

    public void setQueueName(String queueName) throws QueueException
    {
        this.queueName = queueName;
    }

    public IQueueInformation getQueueInformation() throws QueueException {
        // Built fresh on each call from the current id and name, so a later setQueueName is
        // reflected here.
        return new LocalPersistentMessageQueueInformation(queueId, queueName);
    }

}
