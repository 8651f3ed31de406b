/*
 * Extends the persistent queue writer so that single writes go to a sequenced message store and
 * also record which subscribers are expected to return a receipt. For a message that is not itself
 * a receipt and has a correlation id, write first lists the client ids of the queue's active
 * subscriptions. It then asks the store to record expected receipts for them, and then stores the
 * message. Batch writes use the inherited write(IMessage[]), which stores each message without the
 * sender default or the receipt recording.
 */
package com.lorvemex.messageService.database.queues;

import com.lorvemex.core.database.CrossTxDataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.listFilters.TextValueFilter;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.activeSubscription.ActiveSubscriptionDBServer;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer;
import com.lorvemex.messageService.database.IDatabaseMessageServiceSession;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.database.messageStore.ISequencedMessageStoreServer;
import com.lorvemex.messageService.database.messageStore.SequencedMessageStoreDBServer;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;

import java.util.List;

public class LocalSequencedPersistentMessageQueueWriter extends LocalPersistentMessageQueueWriter
{
    private static Logger log = Logger.getLogger(LocalSequencedPersistentMessageQueueWriter.class.getName());
    /**
     * These are separate from the parent's private fields of the same names; this class's write
     * reads these, which hold the same session and the default period.
     */
    private IDatabaseMessageServiceSession session = null;
    private long expiryPeriod = DEFAULT_MESSAGE_EXPIRY_PERIOD;

    public LocalSequencedPersistentMessageQueueWriter(IMessageServiceSession daSession, String clientId, String queueName)
            throws MessagingException
    {
        super(daSession, clientId, queueName);
        session = (IDatabaseMessageServiceSession) daSession;
    }

    public String getQueueType() throws QueueException
    {
        return "SequencedPersistentLocal";
    }

    protected IMessageStoreServer createMessageStore()
    {
        // Overrides the parent's lookup and is called from the parent constructor, before session
        // here is set; it uses no fields and declares no exception.
        return new SequencedMessageStoreDBServer();
    }

    public void write(IMessage object) throws QueueException
    {
        IDataAccessSession oldSession = null;
        try {
            oldSession = CrossTxDataAccessContext.setCurrentSession(session.getDataAccessSession());
            IMessage message = object;
            // An empty sender defaults to the client id given at construction.
            if (StringUtils.isEmpty(message.getSender()))
            {
                message.setSender(getClientId());
            }
            if (StringUtils.isEmpty(message.getDestination()))
            {
                message.setDestination(getQueueName());
            }
            message.setExpiryTime(System.currentTimeMillis()+expiryPeriod);
            // Receipts themselves, and messages without a correlation id, skip receipt tracking.
            if (!(message instanceof IReceipt) && StringUtils.notEmpty(message.getCorrelationId()))
            {
                // With two active subscriptions on this queue for clients A and B, subscribers is
                // {A, B}; with none it is an empty array, which is still passed to the store.
                String[] subscribers = getSubscribers(getQueueName());
                try
                {
                    ((ISequencedMessageStoreServer)getMessageStore()).recordExpectedReceipts( getQueueName(), message, subscribers );
                }
                catch (DatabaseException de)
                {
                    // A duplicate correlation id, or any other database error here, is logged and the
                    // message is still written.
                    if ("AlreadyExists".equals(de.getErrorCode()))
                    {
                        log.log(800,"A receipt already exists for this correlation id "+message.getCorrelationId());
                    }
                    else
                    {
                        log.log(1000,"Failed to record expected receipts for correlation id "+message.getCorrelationId(), de);
                    }
                }
            }
            // Reached whether or not receipt recording succeeded, so a message can be stored
            // without its expected receipts recorded.
            getMessageStore().write( getQueueName(), message );
        }
        catch (Exception e)
        {
            // Every failure, including a MessagingException from the subscriber lookup, is logged
            // and wrapped in a QueueException; unlike in the parent, a LOCKED error is not turned
            // into a QueueBusyException.
            log.log(1000, "Failed to place object on queue.", e);
            throw new QueueException(e);
        } finally {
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

    private String[] getSubscribers(String queueName) throws MessagingException
    {
        // A new subscription server is created on each call and queried with a QueueName filter,
        // so only this queue's active subscriptions are returned.
        IActiveSubscriptionServer server = new ActiveSubscriptionDBServer();
        String[] subsString = null;
        try
        {
            IListCriteria criteria = new ListCriteria();
            criteria.getFilters().add(new TextValueFilter("QueueName", queueName));
            List<?> subs = server.listAll( criteria );
            subsString = new String[subs.size()];
            for ( int i = 0; i< subs.size(); i++ )
            {
                // Each list element's key is cast to an active subscription key, and only its
                // client id is kept, in list order.
                subsString[i] = ((IActiveSubscriptionKey)((IKeyedListElement)subs.get(i)).getKey()).getClientId();
            }
            return subsString;
        }
        catch (DatabaseException e)
        {
            throw new MessagingException(e);
        }
    }

}
