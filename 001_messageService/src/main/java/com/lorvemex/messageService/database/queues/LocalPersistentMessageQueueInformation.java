/*
 * Answers management queries about one persistent queue and carries out admin actions on it, for
 * use behind a JMX bean. Each query opens a data access session (getSubscribers reuses one already
 * open), then looks up either the active-subscription entity server or a message store server.
 * When anything throws, the failure is logged and the query returns null, 0 or a fixed string
 * instead of propagating it. Subscriber lists come from active subscriptions filtered on the queue
 * name, while message, size and timing queries go through getServer, which picks the store named
 * by the optional server QName or falls back to a database store. Unsubscribing removes the
 * subscription record, calls the store's unsubscribe for that client and drops the subscriber
 * MBean, whose name registerSubscriberMBean and unregisterSubscriberMBean build the same way.
 */
package com.lorvemex.messageService.database.queues;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.jmx.IJMXMBeanServer;
import com.lorvemex.core.jmx.JMXException;
import com.lorvemex.core.jmx.factories.JMXMBeanServerFactory;
import com.lorvemex.core.listFilters.TextValueFilter;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IPageInfo;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.core.servers.PageInfo;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.activeSubscription.ActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.database.messageStore.MessageStoreDBServer;
import com.lorvemex.messageService.management.SubscriberMBean;
import com.lorvemex.messageService.management.SubscriberMBeanMBean;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IMessageKey;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageKey;
import com.lorvemex.messageService.queues.IMessageQueueInformation;

import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Queue information
 */
public class LocalPersistentMessageQueueInformation implements
        IMessageQueueInformation {

    /**
     * Used as the QueueName filter value and as the queue argument in the store and subscription
     * queries; getLastAcknowledged takes its own queue name instead, and queueId is only handed
     * back.
     */
    private String queueName = null;
    private String queueId = null;
    /**
     * Optional; when null, getServer skips the lookup and builds a database message store.
     */
    private QName serverQName = null;
    
    private static Logger log = Logger.getLogger(LocalPersistentMessageQueueInformation.class);
    
    
    /**
     * Leaves serverQName null, so every getServer call uses a new MessageStoreDBServer.
     */
    public LocalPersistentMessageQueueInformation(String queueId, String queueName){
        this.queueId = queueId;
        this.queueName = queueName;
    }
    
    public LocalPersistentMessageQueueInformation(String queueId, String queueName, QName serverQname){
        this.queueId = queueId;
        this.queueName = queueName;
        serverQName = serverQname;
    }

    @Override
    public String getQueueID() throws QueueException {
        return queueId;
    }

    @Override
    public String getQueueName() throws QueueException {
        return queueName;
    }

    /**
     * Reports RUNNING unconditionally; no store state is consulted.
     */
    public IQueue.Status getQueueStatus() throws QueueException {
        return IQueue.Status.RUNNING;
    }

    @Override
    public String[] getSubscribers() {
        // Returns the clientId of each active subscription whose QueueName matches this queue, so
        // two matching subscriptions give a two-element array; returns null if any step throws.
        IDataAccessSession session = null;
        // Records whether this method opened the session, so the finally block closes only a
        // session it owns and leaves one the caller already had open.
        boolean openedSession = false;
            
        try {
            //Get sessions
            if(DataAccessContext.isSessionOpen()){
                session = DataAccessContext.getCurrentSession();
                
            } else{
                session = DataAccessContext.openSession();
                openedSession = true;

            }
            
            //Perform list
            IActiveSubscriptionServer server = (IActiveSubscriptionServer)EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
            IListCriteria criteria = new ListCriteria();
            criteria.getFilters().add( new TextValueFilter("QueueName",queueName));
            List<IKeyedListElement> list = server.listAll(criteria);
            
            String[] result = new String[list.size()];
            int i = 0;
            for (IKeyedListElement elem : list) {
                // Each list element carries its fields in a data map; clientId is read by that key
                // and cast to String.
                result[i++] = (String)elem.getData().get("clientId");
            }
            return result;
        } catch (Exception e) {
            LocalPersistentMessageQueueReference.log.log(800, "Failed to list subscribers for MBean", e);
        } finally {
            if(openedSession){
                DatabaseUtils.safeClose(session);
            }
           
        }
        
        // Reached only after a logged exception; the queue MBean's subscriber count treats this
        // null as zero subscribers.
        return null;

    }

    @Override
    public String getMessage(String messageId) {
        try {
            IMessage message = getServer().getMessage(queueName, messageId);
            
            if(message == null){
                return "Not Found";
            }
            
            if(!(message instanceof ITextMessage )){
                return "Binary Data";
            }
            
            return ((ITextMessage)message).getText();
        } catch (Exception e) {
            LocalPersistentMessageQueueReference.log.log(800, "Failed to list subscribers for MBean", e);
        }
        
        return null;
    }

    @Override
    public String[] getMessages(int offset, int rows) {
        IDataAccessSession session = null;
        
        try {
            // Always opens a fresh session, unlike getSubscribers which reuses an open one, and
            // closes it in finally, ignoring close failures.
            session = DataAccessContext.openSession();
            
            //Perform list
            IMessageStoreServer server = getServer();
            IListCriteria criteria = new ListCriteria();
            criteria.getFilters().add( new TextValueFilter("QueueName",queueName));
            IPageInfo pageInfo = new PageInfo();
            pageInfo.setRowOffset(offset);
            pageInfo.setRowCount(rows);
            criteria.setPageInfo(pageInfo);
        
            List<IKeyedListElement> list = server.listMessages(criteria);
            String[] result = new String[list.size()];
            int i = 0;
            for (IKeyedListElement elem : list) {
                
                // The store returns messageId as a Long in the data map; it is unboxed and
                // rendered, so 42 becomes "42".
                long messageId = (Long)elem.getData().get("messageId");
                result[i++] = String.valueOf(messageId);
            }
            return result;
        } catch (Exception e) {
            LocalPersistentMessageQueueReference.log.log(800, "Failed to list subscribers for MBean", e);
        } finally {
            if(session != null){
                try {
                    session.close();
                } catch (DatabaseException e) {
                }
            }
        }
        
        return null;
    }

    @Override
    public long getLastAcknowledged(String clientId, String queueName) {
        IDataAccessSession session = null;
        IDataAccessTransaction transaction = null;
        try {
            session = DataAccessContext.openSession();
            // The transaction is committed in finally whether the read succeeded or not, then the
            // session is closed; errors from either step are ignored.
            transaction = session.beginTransaction();

            //Get the server.
            IMessageStoreServer server = getServer();
            return server.getLastAcked(clientId, queueName);
        } catch (Exception e) {
            LocalPersistentMessageQueueReference.log.log(800, "Failed to get last acknowledged for MBean", e);
        } finally {
            if (transaction != null) {
                try {
                    transaction.commit();
                } catch (DatabaseException e) {
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (DatabaseException e) {
                }
            }
        }
        return 0;
    }

    @Override
    public int getQueueSize() {
        IDataAccessSession session = null;
        IDataAccessTransaction transaction = null;

        try {
            session = DataAccessContext.openSession();
            transaction = session.beginTransaction();

            //Get the server.
            IMessageStoreServer server = getServer();
            return server.getQueueSize(queueName);
        } catch (Exception e) {
            LocalPersistentMessageQueueReference.log.log(800, "Failed to get queue size for MBean", e);
        } finally {
            if (transaction != null) {
                try {
                    transaction.commit();
                } catch (DatabaseException e) {
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (DatabaseException e) {
                }
            }
        }
        return 0;
    }

    @Override
    public Date getLastRead() {
        IDataAccessSession session = null;
        IDataAccessTransaction transaction = null;

        try {
            session = DataAccessContext.openSession();
            transaction = session.beginTransaction();

            //Get the server.
            IMessageStoreServer server = getServer();
            
            //Get the list of subscribers.
            IActiveSubscriptionServer asServer = (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
            IListCriteria criteria = new ListCriteria();
            criteria.getFilters().add( new TextValueFilter("QueueName",queueName));
            List<IKeyedListElement> list = asServer.listAll(criteria);
            
            String[] result = new String[list.size()];
            int i = 0;
            for (IKeyedListElement elem : list) {
                result[i++] = (String)elem.getData().get("clientId");
            }

            return server.getLastRead(queueName, result);
        } catch (Exception e) {
            LocalPersistentMessageQueueReference.log.log(800, "Failed to get last read for MBean", e);
        } finally {
            if (transaction != null) {
                try {
                    transaction.commit();
                } catch (DatabaseException e) {
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (DatabaseException e) {
                }
            }
        }
        return null;
    }

    @Override
    public Date getLastWrite() {
        IDataAccessSession session = null;
        IDataAccessTransaction transaction = null;

        try {
            session = DataAccessContext.openSession();
            transaction = session.beginTransaction();

            //Get the server.
            IMessageStoreServer server = getServer();

            return server.getLastWrite(queueName);
        } catch (Exception e) {
            LocalPersistentMessageQueueReference.log.log(800, "Failed to get last write for MBean", e);
        } finally {
            if (transaction != null) {
                try {
                    transaction.commit();
                } catch (DatabaseException e) {
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (DatabaseException e) {
                }
            }
        }
        return null;
    }

    @Override
    public void unsubscribe(String clientId) {
        IDataAccessSession session = null;
        
        // Opens a session but begins no transaction, unlike the query methods.
        try{
            //Get session
            session = DataAccessContext.openSession();
            
            //Remove the subscription
            IActiveSubscriptionServer server = (IActiveSubscriptionServer)EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
            IActiveSubscriptionKey key = new ActiveSubscriptionKey(clientId, queueName);
            server.delete(key);
            
            IMessageStoreServer messageServer = getServer();

            messageServer.unsubscribe(clientId, queueName);
            
            this.unregisterSubscriberMBean(clientId, queueName);
            
        } catch(Exception e){
            LocalPersistentMessageQueueReference.log.log(800,"Failed to unsubscribe "+clientId+" to "+queueName,e);
        } finally {
            if(session != null){
                try {
                    session.close();
                } catch (DatabaseException e) {
                }
            }
        }
    }

    @Override
    public void removeMessage(String messageId) throws DatabaseException {
        
        IDataAccessSession session = null;
        IDataAccessTransaction transaction = null;
        // Set only after delete returns, so any exception, including ones not caught below, leads
        // to rollback in finally.
        boolean success = false;
        
        try{
           
            //Get sessions
            session = DataAccessContext.openSession();
            transaction = session.beginTransaction();
            
            //Get the server.
            IMessageStoreServer messageServer = getServer();
            IMessageKey key = new MessageKey();
            // Long.valueOf throws NumberFormatException for non-numeric text, which the first
            // catch turns into a DatabaseException.
            long messageIdLong = Long.valueOf(messageId);
            key.setMessageId(messageIdLong);
            messageServer.delete(key);
            success = true;
        } catch (NumberFormatException e){
            throw new DatabaseException("ConfigurationError","Passed a non-numeric message id: "+messageId,e);
        } catch (PropertyValidationException e){
            throw new DatabaseException("ConfigurationError","Unexpected exception while removing message",e);
        } finally {
            
            //Close transaction
            if(success){
                DatabaseUtils.safeCommit(transaction);
            } else{
                DatabaseUtils.safeRollback(transaction);
            }
             
            //Close session
            DatabaseUtils.safeClose(session);
        }
        
       
    }

    /**
     * Internal method used for registering the mbean.
     * @param clientId
     * @param queueName
     */
    protected void registerSubscriberMBean(String clientId, String queueName){
         
        // Builds a subscriber MBean for this client and queue and registers it under a name such
        // as QueueManager->Subscriber->orders->c1 for queue orders and client c1.
        SubscriberMBeanMBean mbean = new SubscriberMBean( clientId, queueName);

        //Register this with the JMX mbean server.
        try {
            String mbeanName = "QueueManager->Subscriber->" + queueName+"->"+clientId;
            IJMXMBeanServer mBeanServer = JMXMBeanServerFactory.getInstance().getMBeanServer("Lorvemex");
            // Any bean already under that name is removed first, so a repeated registration
            // replaces it; JMX failures are logged, not thrown.
            if (mBeanServer.isRegistered(mbeanName)) {
                mBeanServer.unregisterMBean(mbeanName);
            }
            mBeanServer.registerMBean(mbean, mbeanName);

        } catch (JMXException e) {
            log.log(1000, "Failed to register mbean for message queue.",e);
            
        }

    }
    
    /**
     * Must build the name exactly as registerSubscriberMBean does, otherwise the bean registered
     * there is not matched and stays registered; a name with no bean is skipped silently.
     */
    protected void unregisterSubscriberMBean(String clientId, String queueName){
        
       
        try {
            String mbeanName = "QueueManager->Subscriber->" + queueName+"->"+clientId;
            IJMXMBeanServer mBeanServer = JMXMBeanServerFactory.getInstance().getMBeanServer("Lorvemex");
            if (mBeanServer.isRegistered(mbeanName)) {
                mBeanServer.unregisterMBean(mbeanName);
            }

        } catch (JMXException e) {
            log.log(1000, "Failed to unregister mbean for message queue.",e);
            
        }

    }
    
    /**
     * Internal method for accessing the message store server.
     */
    private IMessageStoreServer<?,?> getServer(){
        
        // Looks the store up by serverQName on every call; an UnknownServerException is logged and
        // the method falls through to the database store, so a failed lookup does not stop the
        // caller.
        if(serverQName != null){
            try {
                return (IMessageStoreServer)EntityServerProxy.getServer(serverQName);
            } catch (UnknownServerException e) {
                //Failed to get the server.
                log.log(1000, "Failed to create server for: "+serverQName,e);
                
            }
            
        }
        
       
        // Builds a new database store on each call rather than keeping one.
        return new MessageStoreDBServer<>();
    }
    
}
