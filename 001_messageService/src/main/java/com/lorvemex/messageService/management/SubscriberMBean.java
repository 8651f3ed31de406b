/*
 * Exposes one subscriber, fixed at construction by client id and queue name, as a management bean.
 * getPendingItemCount reads the count from the message store on each call, inside its own session
 * and transaction.
 */
package com.lorvemex.messageService.management;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.Message;

/**
 * A JMX MBean representation of a Subscriber for a Message Queue
 * 
 */

public class SubscriberMBean implements SubscriberMBeanMBean {

  private static Logger log = Logger.getLogger(SubscriberMBean.class);
  
  private String clientId = "";
  private String queueName = "";
  
  public SubscriberMBean(String clientId, String queueName) {
    this.clientId = clientId;
    this.queueName = queueName;
  }

  public String getClientId() {
    return clientId;
  }

  public String getQueueName() {
    return queueName;
  }

  /**
   * Get the number of pending messages for this Subscriber
   */
  public int getPendingItemCount() {
    IDataAccessSession session = null;
    IDataAccessTransaction transaction = null;
    try {
      // Nothing is cached, so each call opens a fresh session and sees the store as it is at that
      // moment.
      session = DataAccessContext.openSession();
      transaction = session.beginTransaction();
      IMessageStoreServer messageStoreServer = (IMessageStoreServer) EntityServerProxy.getServer(Message.ENTITY_QNAME);      
      return messageStoreServer.getPendingItemCount(queueName, clientId);
    } catch(Exception e) {
      log.log(800, "Failed to get pending item count for MBean", e);
      // Any failure is logged and reported as zero, so a caller cannot tell an error apart from no
      // pending messages.
      return 0;
    } finally {
      if (transaction != null) {
        try {
          // The commit runs on the error path too. Commit and close failures are ignored so the
          // count, or zero, is still returned.
          transaction.commit();
        } catch (DatabaseException e) {
        }
      }
      // Close the session
      if (session != null) {
        try {
          session.close();
        } catch (DatabaseException e) {
        }
      }
    }
    
    
  }

}
