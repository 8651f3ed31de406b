/*
 * Writes messages to a named queue held in a database-backed message store, and reports how many
 * messages that queue holds. The constructor gets the store through createMessageStore, which
 * subclasses may override, then registers the queue name with the session it is given; that
 * session must be an IDatabaseMessageServiceSession or the cast fails. Every store call runs with
 * the session's data access session installed as the current cross-transaction session, and a
 * finally block puts the previous one back, so the caller's context is the same after success or
 * failure.
 */
package com.lorvemex.messageService.database.queues;

import com.lorvemex.core.database.CrossTxDataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueBusyException;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.database.IDatabaseMessageServiceSession;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.Message;

public class LocalPersistentMessageQueueWriter<T extends IMessage> implements IMessageWriter<T>
{
    /**
     * Seven days in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604,800,000, which still fits in int
     * arithmetic before it is widened to long.
     */
    public static final long DEFAULT_MESSAGE_EXPIRY_PERIOD = 1000 * 60 * 60 * 24 * 7;

    /**
     * Generated once per writer and returned by getQueueWriterID; getQueueID returns the queue
     * name instead.
     */
    private String writerId = StringUtils.getVMID();
    private IMessageStoreServer messageServer = null;
    private String clientId = "";
    private String queueName = "";
    private static Logger log = Logger.getLogger(LocalPersistentMessageQueueWriter.class.getName());
    private IDatabaseMessageServiceSession session = null;
    private long expiryPeriod = DEFAULT_MESSAGE_EXPIRY_PERIOD;

    public LocalPersistentMessageQueueWriter(IMessageServiceSession daSession, String clientId, String queueName)
            throws MessagingException
    {
        this.clientId = clientId;
        this.queueName = queueName;
        // Runs before session is assigned, so an overriding createMessageStore must not rely on
        // session or on subclass fields.
        messageServer = createMessageStore();
        this.session = (IDatabaseMessageServiceSession) daSession;
        this.session.registerQueue(queueName);
    }

    public String getQueueType() throws QueueException
    {
        return "PersistentLocal";
    }

    /**
     * @returns The clientId as passed in the constructor.
     */
    protected String getClientId()
    {
        return clientId;
    }

    protected IMessageStoreServer getMessageStore()
    {
        return messageServer;
    }

    protected IMessageStoreServer createMessageStore() throws MessagingException
    {
        try
        {
            // The store is looked up by the message entity's qualified name; an unknown server
            // becomes a MessagingException, so the constructor fails instead of leaving a writer
            // with no store.
            return (IMessageStoreServer) EntityServerProxy.getServer(Message.ENTITY_QNAME);
        }
        catch (UnknownServerException e)
        {
            throw new MessagingException(e,"CouldNotGetWriter", "Failed to create message store server");
        }
    }

    /**
     * @see com.lorvemex.messageService.IMessageWriter#write(Object)
     */
    public void write(IMessage message) throws QueueException
    {
        // An empty destination defaults to this writer's queue; this happens before the session
        // swap, so it stays set even if the write then fails.
        if (StringUtils.isEmpty(message.getDestination()))
        {
            message.setDestination(getQueueName());
        }
        IDataAccessSession oldSession = null;
        try
        {
            oldSession = CrossTxDataAccessContext.setCurrentSession(session.getDataAccessSession());
            // Expiry counts from the moment of writing: a message written at t ms expires at t +
            // 604,800,000 with the default period.
            message.setExpiryTime(System.currentTimeMillis() + expiryPeriod);
            messageServer.write(getQueueName(), message);
        }
        catch (DatabaseException e)
        {
            // A LOCKED error code becomes a QueueBusyException carrying 5000, so callers can tell
            // a busy store from other write failures, which become a plain QueueException.
            if ( e.getErrorCode().equals("LOCKED") )
            {
                throw new QueueBusyException(e,"Failed to read from queue "+getQueueName(),5000);
            }
            throw new QueueException(e,"QueueWriteError","Failed to place object on queue.");
        }
        catch (PropertyValidationException e)
        {
            // The message is not stored, so the caller is told.
            log.log(1000, "Failed to place object on queue.", e);
            throw new QueueException(e,"QueueWriteError","Failed to place object on queue.");
        }
        finally
        {
            try
            {
                // Restores whatever session was current before the call, including null; a failure
                // here is only logged, so it cannot replace the write's result or exception.
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            }
            catch (DatabaseException e1)
            {
                log.log(1000, "Failed to reset data access session after reading queue size");
            }
        }
    }

    public void write(IMessage[] object) throws QueueException
    {
        IDataAccessSession oldSession = null;
        try {
            // One session swap covers the whole batch; if a write throws, the loop stops, messages
            // before it have already been passed to the store, and later ones never get a
            // destination or expiry.
            oldSession = CrossTxDataAccessContext.setCurrentSession(session.getDataAccessSession());
            for (IMessage message: object)
            {
                if (StringUtils.isEmpty(message.getDestination()))
                {
                    message.setDestination(getQueueName());
                }
                // Each message takes its own timestamp, so expiry times within one batch can
                // differ by the time the loop takes.
                message.setExpiryTime(System.currentTimeMillis() + expiryPeriod);
                messageServer.write(getQueueName(), message);
            }
        }
        catch (DatabaseException e)
        {
            if ( e.getErrorCode().equals("LOCKED") )
            {
                throw new QueueBusyException(e,"Failed to read from queue "+getQueueName(),5000);
            }
            throw new QueueException(e,"QueueWriteError","Failed to place object on queue.");
        }
        finally {
            try
            {
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            }
            catch (DatabaseException e1)
            {
                log.log(1000, "Failed to reset data access session after reading queue size");
            }
        }
    }

    public int getNumberQueuedItems() throws QueueException
    {
        IDataAccessSession oldSession = null;
        try
        {
            oldSession = CrossTxDataAccessContext.setCurrentSession(session.getDataAccessSession());
            // The size is read from the store under the session's data access session, the same
            // way the writes are.
            return messageServer.getQueueSize(getQueueName());
        }
        catch (DatabaseException e)
        {
            log.log(1000,"Failed to retrieve queue size.");
            throw new QueueException(e, "QueueReadError", "Failed to retrieve queue size.");
        }
        finally
        {
            try
            {
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            }
            catch (DatabaseException e1)
            {
                log.log(1000, "Failed to reset data access session after reading queue size");
            }
        }
    }

    /**
     * @see com.lorvemex.core.queues.IQueueWriter#close()
     */
    public void close() throws QueueException
    {
        //Do nothing
    }

    /**
     * @see com.lorvemex.core.queues.IQueueWriter#getQueueID()
     */
    public final String getQueueID() throws QueueException
    {
        // Final, and equal to the queue name rather than writerId, so subclasses cannot give the
        // queue a different identity.
        return getQueueName();
    }

    /**
     * @see com.lorvemex.core.queues.IQueueWriter#getQueueName()
     */
    public final String getQueueName() throws QueueException
    {
        return queueName;
    }

    public IQueue.Status getQueueStatus() throws QueueException
    {
        // Always RUNNING; the writer keeps no status of its own.
        return IQueue.Status.RUNNING;
    }

    /**
     * @see com.lorvemex.core.queues.IQueueWriter#getQueueWriterID()
     */
    public String getQueueWriterID() throws QueueException
    {
        return writerId;
    }
}
