/*
 * Backs a message service session with a single database transaction. The constructor picks or
 * opens a data access session for the connection's datasource and begins the transaction, which
 * commit or rollback later ends. Readers and writers for local persistent queues are handed this
 * session. Subscribing stores an active subscription, creates the queue in the message store if it
 * is missing and subscribes the client there; during this work the session is bound as current
 * through the cross-transaction context. registerQueue adds a queue to the queue manager and to
 * JMX, throttled by a static per-queue timestamp that all sessions share.
 */
package com.lorvemex.messageService.database;

import com.lorvemex.core.database.CrossTxDataAccessContext;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseLockException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.DatasourceDataAccessSessionFactory;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.factories.EntityFactory;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.jmx.IJMXMBeanServer;
import com.lorvemex.core.jmx.JMXException;
import com.lorvemex.core.jmx.factories.JMXMBeanServerFactory;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.managers.IQueueManager;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceSession;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.activeSubscription.ActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscription;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueInformation;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueMBean;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueMBeanMBean;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueReader;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueReference;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueWriter;
import com.lorvemex.messageService.message.DataMessage;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.Message;
import com.lorvemex.messageService.message.Receipt;
import com.lorvemex.messageService.message.ZippedTextMessage;
import com.lorvemex.messageService.status.monitor.QueueStatusMBean;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DatabaseMessageServiceSession 
    extends BaseMessageServiceSession
    implements IDatabaseMessageServiceSession
{
    private static final long REREGISTER_MBEAN_DELAY = 60000; //To limit the frequency we re-register a persistent queue as a mbean
                                                              //This is a no-op if already in place
    protected static final long DEFAULT_POLL_DELAY = 1000;
    private static final Logger logger = Logger.getLogger(DatabaseMessageServiceSession.class);
    /**
     * Holds either the thread's current session or one opened by the constructor; newSession
     * records which of the two it is.
     */
    private IDataAccessSession session = null;
    private IDataAccessTransaction transaction = null;
    /**
     * True only when the constructor opened the session itself. commit and rollback close the
     * session only in that case, and a borrowed session stays with its owner.
     */
    private boolean newSession = false;
    /**
     * Passed to each reader when getQueueReader creates it, so a change affects only readers
     * created after the change.
     */
    private boolean exclusive = false;
    /**
     * Shared by all sessions, on any thread; it records when each queue was last registered.
     */
    private static Map<String, Long> registeredMBeans = new ConcurrentHashMap<String, Long>();

    public DatabaseMessageServiceSession(
        final IMessageServiceConnection connection, 
        final AcknowledgementMethod acknowledgmentMethod) throws
        MessagingException
    {
        super(connection, acknowledgmentMethod);
        try
        {
            // The cast requires a database connection. The returned name may be null or empty, and
            // the branches below then substitute the default datasource.
            String dsn = ((IDatabaseMessageServiceConnection)connection).getDatasourceName();

            // JNDI environment for the lookups below. It names an initial context factory only
            // when one is configured; otherwise the default JNDI setup applies.
            Hashtable<String, String> env = new Hashtable<String, String>();
            String initialContextFactory = PropertyRegistry.getCoreConfigs().
                    getDBJNDIInitialContextFactory();
            
            if(StringUtils.notEmpty(initialContextFactory))
            {
                env.put("java.naming.factory.initial", initialContextFactory);
            }
            
            // Case with a session already bound to the thread: it is reused when its datasource
            // matches the one wanted, and otherwise a separate session is opened on the other
            // datasource. Example: dsn is empty and the bound session uses the registry default,
            // so dsn becomes that default, the names match, and no session is opened.
            if(DataAccessContext.isSessionOpen())
            {
                this.session = DataAccessContext.getCurrentSession();
                
                if(StringUtils.isEmpty(dsn))
                {
                    dsn = PropertyRegistry.getDatasourceName();
                }
                
                if(!this.session.getDataSourceName().equals(dsn))
                {
                    DataSource ds = null;
                    
                    InitialContext ic = new InitialContext(env);
                    Object obj = ic.lookup(dsn);
                    ic.close();
            
                    if (obj instanceof DataSource)
                    {
                        ds = (DataSource) obj;
                    }
                    this.session = 
                        new DatasourceDataAccessSessionFactory(dsn, ds).getDataAccessSession();
                    this.newSession = true;
                } 
            } else
            {
                // Case with no bound session: an empty name or the default name opens a session
                // through the data access context, and any other name is resolved through JNDI. In
                // both cases this object owns the session.
                if(StringUtils.isEmpty(dsn) || 
                        dsn.equals(PropertyRegistry.getDatasourceName()))
                {
                    this.session = DataAccessContext.openSession();
                } else
                {
                    DataSource ds = null;
                    
                    InitialContext ic = new InitialContext(env);
                    Object obj = ic.lookup(dsn);
                    ic.close();
            
                    // On this path, a lookup that does not yield a DataSource stops construction
                    // with a MessagingException.
                    if (obj == null || !(obj instanceof DataSource))
                    {
                        throw new MessagingException("FailedToConnectToServiceProvider",
                                "Failed to resolve data source name from JNDI, using DSN: " + dsn);
                    }
                    
                    ds = (DataSource) obj;
                    this.session = new DatasourceDataAccessSessionFactory(dsn, ds).getDataAccessSession();
                }
                
                this.newSession = true;
            }
        } catch (DatabaseException e)
        {
            throw new MessagingException(e);
        } catch (NamingException e)
        {
            throw new MessagingException(e);
        }
        
        try
        {
            // Every instance begins its own transaction on the chosen session, and commit or
            // rollback ends it.
            this.transaction = this.session.beginTransaction();
        } catch (DatabaseException e)
        {
            // A session opened here is closed again.
            if (this.newSession)
            {
                DatabaseUtils.safeClose(this.session);
            }
            throw new MessagingException(e);
        }
    }
    
    public void setExclusive(boolean exclusive)
    {
        this.exclusive = exclusive;
    }
    
    public boolean isExclusive()
    {
        return this.exclusive;
    }

    public IMessageReader<IMessage> getQueueReader(final String queueName) throws QueueException
    {
        // Each call builds a new reader under this session's client id and acknowledgement method,
        // with a poll delay of DEFAULT_POLL_DELAY (1000) and the current exclusive flag.
        return new LocalPersistentMessageQueueReader<IMessage>(this,
               getConnection().getClientId(),
                queueName,
                DEFAULT_POLL_DELAY,
                getAcknowledgementMethod(),
                this.exclusive);
    }

    public IMessageWriter<IMessage> getQueueWriter(final String queueName)
            throws QueueException
    {
        // Each call builds a new writer that is given this session, the client id and the queue
        // name.
        return new LocalPersistentMessageQueueWriter<IMessage>(this,
               getConnection().getClientId(),
                queueName);
    }

    /**
     * Commits the constructor's transaction and then closes the session, but only if this object
     * owns it. The close runs even when the commit throws; if both fail, the exception from the
     * close is the one that propagates.
     */
    public void commit() throws MessagingException
    {
        try
        {
            if(this.transaction != null)
            {
                this.transaction.commit();
            }
        } catch (DatabaseException e)
        {
            throw new MessagingException(e);
        } finally 
        {
            if(this.session != null) 
            {
                // A borrowed session is left open for the code that bound it to the thread.
                if(this.newSession)
                {
                    try
                    {
                        this.session.close();
                    } catch (DatabaseException e)
                    {
                        throw new MessagingException(e);
                    }
                }
            }
        }
    }

    /**
     * Same pattern as commit: the transaction is undone, then the session is closed only if this
     * object opened it.
     */
    public void rollback() throws MessagingException
    {
        try
        {
            if(this.transaction != null)
            {
                this.transaction.rollback();
            }
        } catch (DatabaseException e)
        {
            throw new MessagingException(e);
        } finally 
        {
            if(this.session != null) 
            {
                if(this.newSession)
                {
                    try
                    {
                        this.session.close();
                    } catch (DatabaseException e)
                    {
                        throw new MessagingException(e);
                    }
                }
            }
        }
    }

    public IDataMessage createDataMessage() throws MessagingException
    {
        return new DataMessage();
    }

    public ITextMessage createTextMessage() throws MessagingException
    {
        return new ZippedTextMessage();
    }

    public IReceipt createReceiptMessage() throws MessagingException
    {
        return new Receipt();
    }

    public void subscribeToQueue(final String queueName) throws MessagingException
    {
        IDataAccessSession oldSession = null;
        
        try
        {
            // Binds this session as current so that the entity and store servers below run on it.
            // The previous session is returned here and restored in finally.
            oldSession = CrossTxDataAccessContext.setCurrentSession(this.session);
            
            IActiveSubscription subscription =
                (IActiveSubscription) EntityFactory.getInstance().getEntityByName(
                    ActiveSubscription.ENTITY_QNAME);
            
            subscription.setClientId(
                    getConnection().getClientId());
            subscription.setQueueName(queueName);
            subscription.setSubscriptionDate(DateUtils.getNow());
            
            IActiveSubscriptionServer server =
                (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
    
            // Store-side setup runs only when the subscription was newly inserted, so an existing
            // subscription skips it. The subscriber MBean is registered in both cases.
            if(doSubscribe(server, subscription))
            {
                //Create the local queue
                IMessageStoreServer messageServer = getMessageStoreServer();
    
                // The queue is created only when checkQueue reports it absent, so when another
                // client subscribes later the existing queue is reused.
                if(!messageServer.checkQueue(queueName))
                {
                    messageServer.createQueue(queueName);
                }
    
                messageServer.subscribe(
                        getConnection().getClientId(),
                        queueName);
            }
            super.registerSubscriberMBean(getConnection().getClientId(), queueName);
        } catch (Exception e)
        {
            // Every failure, checked or not, is wrapped in a MessagingException, and the finally
            // block still restores the previous session.
            throw new MessagingException(e);
        } finally
        {
            try
            {
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            } catch (DatabaseException e)
            {
                logger.log(1000, "Failed to reset data access session after reading queue size", e);
            }
        }
    }

    /**
     * Inserts the subscription if it is not already present, retrying once
     * after a random delay when a lock is detected.
     *
     * @return whether the subscription was inserted
     */
    private boolean doSubscribe(IActiveSubscriptionServer server, IActiveSubscription subscription) throws DatabaseException
    {
        boolean inserted = false;
        boolean success = false;
        
        // The insert gets its own transaction from the session, which the finally block below
        // commits or rolls back, apart from the transaction begun in the constructor.
        IDataAccessTransaction subscribeTransaction = session.beginTransaction();
        try
        {
            // Try to insert the subscription
            inserted = server.insertIfAbsentUnmanaged(subscription);
            success = true;
        } catch (DatabaseLockException ex)
        {
            // Delay a bit before retrying to reduce lock contention.
            logger.log(300, "Lock detected while creating subscription, sleeping...");
            // The sleep lasts from 1000 to 4999 ms; for example, a random value of 0.5 gives 1000
            // + 2000 = 3000 ms. An interrupt ends the sleep early and sets the thread's interrupt
            // flag again.
            try { Thread.sleep(1000 + (int)(Math.random()*4000));} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // There is only one retry. A second lock exception leaves success false, so the
            // finally block rolls back and the exception propagates to the caller.
            inserted = server.insertIfAbsentUnmanaged(subscription);
            success = true;
        } finally
        {
            if (success)
                DatabaseUtils.safeCommit(subscribeTransaction);
            else
                DatabaseUtils.safeRollback(subscribeTransaction);
        }
        return inserted;
    }

    
    public void unsubscribeToQueue(final String queueName) throws MessagingException
    {
        IDataAccessSession oldSession = null;
        
        try
        {
            oldSession = CrossTxDataAccessContext.setCurrentSession(this.session);
            
            IActiveSubscriptionKey key = new ActiveSubscriptionKey(
                    getConnection().getClientId(), queueName);
            IActiveSubscriptionServer server =
                (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
            // The subscription record is deleted by its key of client id and queue name before the
            // message store is touched.
            server.delete(key);
            
            //Create the local queue
            IMessageStoreServer messageServer = getMessageStoreServer();
            
            // The queue is created if missing even on unsubscribe, so the store's unsubscribe runs
            // against an existing queue.
            if(!messageServer.checkQueue(queueName))
            {
                messageServer.createQueue(queueName);
            }
            
            messageServer.unsubscribe(getConnection().getClientId(), 
                    queueName);
            super.unregisterSubscriberMBean(getConnection().getClientId(), queueName);
        } catch (Exception e)
        {
            throw new MessagingException(e);
        } finally
        {
            try
            {
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            } catch (DatabaseException e)
            {
                logger.log(1000, "Failed to reset data access session after reading queue size", e);
            }
        }
        
    }

    /**
     * The message store is the entity server registered under Message.ENTITY_QNAME. An unknown
     * server becomes a MessagingException with the code FailedToConnectToServiceProvider.
     */
    protected IMessageStoreServer getMessageStoreServer() throws MessagingException
    {
        try
        {
            return (IMessageStoreServer) EntityServerProxy.getServer(Message.ENTITY_QNAME);
        } catch (UnknownServerException e)
        {
            throw new MessagingException(e, "FailedToConnectToServiceProvider", "Failed to create message store server"); 
        }
    }

    /**
     * Returns the session chosen by the constructor, whether it was borrowed or opened here.
     */
    public IDataAccessSession getDataAccessSession()
    {
        return this.session;
    }

    /**
     * Adds the queue to the queue manager and registers its two JMX beans. The work is skipped
     * while the last attempt for the same queue is still within REREGISTER_MBEAN_DELAY. Errors are
     * logged and never thrown.
     */
    public void registerQueue(String queueName)
    {
        Long lastRegistered = registeredMBeans.get(queueName);
        
        // testTimeout receives the last attempt time, the current time and the 60000 ms delay. A
        // queue with no entry yet always proceeds.
        if (lastRegistered == null || DateUtils.testTimeout(lastRegistered, System.currentTimeMillis(), REREGISTER_MBEAN_DELAY))
        {
            IQueue<IMessage> queueRef = null; 
            String queueId = null;

            //Put the queue in queue manager
            try
            {
                IQueueManager queueManager = QueueManager.getInstance();
                // A queue the manager already knows locally is not added again; queueId then stays
                // null and is passed as null to the information bean below.
                if (!queueManager.testLocalQueue(queueName))
                {
                    queueRef = new LocalPersistentMessageQueueReference(queueName, "PersistentLocal");
                    queueId = queueRef.getQueueID();
                    queueManager.addQueue(queueRef);
                }
            } catch (Exception e)
            {
                // A failure in the queue manager is only logged, so JMX registration is still
                // attempted.
                logger.log(1000, "Failed to register persistent message queue :" + queueName, e);
            }
            
            try
            {
                //Register mbean for message queue.
                IJMXMBeanServer mBeanServer = JMXMBeanServerFactory.getInstance().getMBeanServer("Lorvemex");
                
                // Each bean is checked by name first, so a repeat call after the delay registers
                // nothing when both beans are already in place.
                if (!mBeanServer.isRegistered(LocalPersistentMessageQueueMBean.MBEAN_PREFIX + queueName))
                {
                    LocalPersistentMessageQueueMBeanMBean mbean = new LocalPersistentMessageQueueMBean(new LocalPersistentMessageQueueInformation(queueId, queueName));
                    mBeanServer.registerMBean(mbean, LocalPersistentMessageQueueMBean.MBEAN_PREFIX + queueName);
                }
                
                if (!mBeanServer.isRegistered("StatusMonitor->QueueStatus->QueueStatus->" + queueName))
                {
                    final QueueStatusMBean mbean = new QueueStatusMBean(queueName);
                    mBeanServer.registerMBean(mbean, "StatusMonitor->QueueStatus->QueueStatus->" + queueName);
                }

            } catch (JMXException jmxe)
            {
                if(jmxe.getCause() instanceof InstanceAlreadyExistsException) 
                {
                    //Ignore, mbean already registered - likely by a different thread
                } else 
                {
                    logger.log(1000, "Failed to register mbean for message queue.", jmxe);
                }
            } catch (Exception e)
            {
                logger.log(1000, "Failed to register mbean for message queue.", e);
            }
            // The timestamp is stored after every attempt, whether it succeeded or failed, so a
            // failing queue is tried again only after the delay.
            registeredMBeans.put(queueName, System.currentTimeMillis());
        }
    }
}
