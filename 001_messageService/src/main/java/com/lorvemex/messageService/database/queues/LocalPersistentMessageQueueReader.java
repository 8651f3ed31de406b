/*
 * Reads messages from one persistent queue for a single client by polling a message store server
 * looked up by the message entity QName. Each store call installs the owning message service
 * session's data access session as the current cross-transaction session and restores the previous
 * one in finally, so reads and acknowledgements run in that session. read fetches at most one
 * message, readWait loops over read with pollDelay sleeps, readBatch fetches several at once, and
 * acknowledge reports a handled message; the exclusive flag picks the store's readExclusive over
 * read. Lock errors from the store surface as QueueBusyException, other database errors as
 * QueueException.
 */
package com.lorvemex.messageService.database.queues;

import com.lorvemex.core.database.CrossTxDataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.queues.IPollingQueueReader;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueBusyException;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.database.IDatabaseMessageServiceSession;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.Message;

import java.util.List;

/**
 * Implementation of a queue reader
 */
public class LocalPersistentMessageQueueReader<T extends IMessage> implements
        IPollingQueueReader<T>, IMessageReader<T> {

    /**
     * Returned as the queue reader id; taken from StringUtils.getVMID when the reader is created.
     */
    private String readerID = StringUtils.getVMID();
    private IMessageStoreServer messageServer = null;
    private String clientId = "";
    
    private static Logger log = Logger.getLogger(LocalPersistentMessageQueueReader.class.getName());
    
    /**
     * Milliseconds slept between empty reads in both readWait variants.
     */
    private long pollDelay = 1000;

    /**
     * Only read consults this: it passes true as the store's final argument only under
     * AUTO_ACKNOWLEDGE, while readBatch always passes false.
     */
    private AcknowledgementMethod acknowledgeMethod = AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
    private String queueName = null;

    private IDatabaseMessageServiceSession session = null;
    /**
     * When true, every read goes through the store's readExclusive instead of read.
     */
    private boolean exclusive = false;
    
    
    /**
     * Delegates with exclusive set to false.
     */
    public LocalPersistentMessageQueueReader(IMessageServiceSession daSession, String clientId, String queueName, long pollDelay, AcknowledgementMethod acknowledgeMethod) throws MessagingException {
        this(daSession, clientId,queueName,pollDelay,acknowledgeMethod,false);
    }
    
    public LocalPersistentMessageQueueReader(IMessageServiceSession daSession, String clientId, String queueName, long pollDelay, AcknowledgementMethod acknowledgeMethod, boolean exclusive) throws MessagingException {
        // The session must be a database message service session; any other type fails this cast
        // with ClassCastException.
        this.session = (IDatabaseMessageServiceSession)daSession;
        this.queueName = queueName;
        this.acknowledgeMethod = acknowledgeMethod;
        this.clientId = clientId;
        // Throws MessagingException when no store server is found for the message entity QName;
        // the queue is registered with the session only after this and the remaining fields are
        // set, so such a failure leaves the session untouched.
        messageServer = createMessageStore();
        this.pollDelay = pollDelay;
        this.exclusive = exclusive;
        
        //Register this reader with the database message service session.
        this.session.registerQueue(queueName);
       
    }
    
    
    protected String getClientId(){
        return this.clientId;
    }
    
    protected IMessageStoreServer getMessageStore(){
        return this.messageServer;
    }
    
    /**
     * Called once from the constructor; the result is kept in messageServer for all later store
     * calls.
     */
    protected IMessageStoreServer createMessageStore() throws MessagingException{
        try {
            return (IMessageStoreServer)EntityServerProxy.getServer(Message.ENTITY_QNAME);
            
        } catch (UnknownServerException e) {

            throw new MessagingException("CouldNotGetReader","Failed to create message store server");
            
        }
    }
    
    public final String getQueueID() throws QueueException {
        return getQueueName();
    }

    public final String getQueueReaderID() throws QueueException {
        return readerID;
    }
       
    public final String getQueueName() throws QueueException {
        return queueName;
    }

    public IQueue.Status getQueueStatus() throws QueueException {
        return IQueue.Status.RUNNING;
    }

    public String getQueueType() throws QueueException {
        return "PersistentLocal";
    }

    /**
     * Returns the store's size for this queue, run inside the message service session's data
     * access session; database failures become QueueException with code QueueReadError.
     */
    public int getNumberQueuedItems() throws QueueException {
        
        IDataAccessSession oldSession = null;
       
        
        try{
            //Use the session from the message service session.
            oldSession = CrossTxDataAccessContext.setCurrentSession(this.session.getDataAccessSession());
            
            return this.messageServer.getQueueSize(this.getQueueName());
            
            
        } catch (DatabaseException e){
            log.log(1000,"Failed to retrieve queue size.");
            throw new QueueException(e,"QueueReadError","Failed to retrieve queue size.");
        } finally{
    
            try {
                // Restores whatever session was current before, even null, so the caller's thread
                // state is unchanged; a failure here is only logged.
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            } catch (DatabaseException e) {
                // Failed to re-open the previous session.
                log.log(1000,"Failed to reset data access session after reading queue size");
                
            }
     
        }
       
    }

    /**
     * Empty: the data access session belongs to the message service session, not to this reader.
     */
    public final void close() throws QueueException {
    }

    /**
     * Always throws; callers have to poll with read or readWait instead.
     */
    public void setNotifyObject(Object notify) {
        throw new UnsupportedOperationException("Notification not supported for this queue type");
    }
    
    
    @Override
    public T readWait() throws QueueException, InterruptedException {
        T data = null;
        
        while (data == null) {
            data = this.read();
            if (data == null) {
                Thread.sleep(this.pollDelay);
            }
        }
        return data;
    }
    
    /**
     * Read an object with a time out
     * 
     * @param waitTimeMillis
     *            the time to wait before timing out
     * @throws InterruptedException
     * @return the read object
     */
    @Override
    public T readWait(int waitTimeMillis) throws QueueException, InterruptedException {
        // Keeps polling until read returns a message or DateUtils.testTimeout reports that
        // waitTimeMillis has passed since startTime; since the timeout is tested only after each
        // sleep and read, the wait can run past waitTimeMillis by about one pollDelay.
        long startTime = System.currentTimeMillis();
        T data = null;
        
        // while there isn't an element and there isn't a timeout
        while ((data = this.read()) == null
                && !DateUtils.testTimeout(startTime, System
                        .currentTimeMillis(), waitTimeMillis)) {
            if (data == null) {
                Thread.sleep(this.pollDelay);
            }
        }
        
        return data; // The object will be null if there was a timeout
    }

    @Override
    public T read() throws QueueException {
        T element = null;
        IDataAccessSession oldSession = null;
       
        
        try{
            //Use the session from the message service session.
            oldSession = CrossTxDataAccessContext.setCurrentSession(this.session.getDataAccessSession());
            
            List<T> elements = null;
            if(exclusive){
                // The final argument is true only under AUTO_ACKNOWLEDGE.
                elements = messageServer.readExclusive(clientId, getQueueName(),1, acknowledgeMethod == AcknowledgementMethod.AUTO_ACKNOWLEDGE);
            } else{
                elements = messageServer.read(clientId, getQueueName(),1, acknowledgeMethod == AcknowledgementMethod.AUTO_ACKNOWLEDGE);
            }
            
            
            if((elements != null) && (elements.size() == 1)){
                element = elements.get(0);
            }

        } catch(DatabaseException e){
            // A LOCKED error code becomes QueueBusyException carrying 5000 as given, so callers
            // can tell contention from other read failures.
            if(e.getErrorCode().equals("LOCKED")){
                throw new QueueBusyException(e,"Failed to read from queue "+getQueueName(),5000);
            } else{
                throw new QueueException(e,"QueueReadError","Failed to read from queue "+getQueueName());
            }
        } finally{
    
            try {
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            } catch (DatabaseException e) {
                // Failed to re-open the previous session.
                log.log(1000,"Failed to reset data access session after reading queue");
                
            }
     
        }
        
        return element;
    }

    @Override
    public void acknowledge(long messageId) throws QueueException {
        
        IDataAccessSession oldSession = null;
        
        
        try{
            //Use the session from the message service session.
            oldSession = CrossTxDataAccessContext.setCurrentSession(this.session.getDataAccessSession());
            messageServer.acknowledge(clientId, getQueueName(), messageId);

        } catch(DatabaseException e){
            if(e.getErrorCode().equals("LOCKED")){
                throw new QueueBusyException(e,"Failed to read from queue "+getQueueName(),5000);
            } else{
                throw new QueueException(e,"QueueReadError","Failed to acknowledge message "+messageId+" in queue "+getQueueName());
            }
        } finally{
    
            try {
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            } catch (DatabaseException e) {
                // Failed to re-open the previous session.
                log.log(1000,"Failed to reset data access session after acknowledging message");
                
            }
     
        }
        
    }

    @Override
    public T[] readBatch(int batchSize) throws QueueException {
        List<T> elements = null;
        IMessage[] messages = new IMessage[]{};
        
        IDataAccessSession oldSession = null;
        
        
        try{
            //Use the session from the message service session.
            oldSession = CrossTxDataAccessContext.setCurrentSession(this.session.getDataAccessSession());

            if(exclusive){
                elements = messageServer.readExclusive(clientId, getQueueName(),batchSize, false);
            } else{
                elements = messageServer.read(clientId, getQueueName(),batchSize, false);
            }

        } catch(DatabaseException e){
            if(e.getErrorCode().equals("LOCKED")){
                throw new QueueBusyException(e,"Failed to read from queue "+getQueueName(),5000);
            } else{
                throw new QueueException(e,"QueueReadError","Failed to read batch from queue "+getQueueName());
            }
        } finally{
    
            try {
                CrossTxDataAccessContext.setCurrentSession(oldSession);
            } catch (DatabaseException e) {
                // Failed to re-open the previous session.
                log.log(1000,"Failed to reset data access session after reading batch");
                
            }
     
        }
        
        
        // toArray fills a new array whose runtime type is IMessage[], which is typed T[] only
        // through the unchecked cast; an empty result gives a zero-length array.
        return (T[])elements.toArray(messages);
    }

}
