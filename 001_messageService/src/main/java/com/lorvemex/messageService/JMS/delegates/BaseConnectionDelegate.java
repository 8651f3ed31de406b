/*
 * Wraps one JMS connection for a message service connection: open sets the client ID taken from
 * the owning service connection and then starts the connection, close shuts it down once, and
 * createDestination turns a name into a destination. When the owner enables JNDI destination
 * lookup, the name is first looked up in the owner's JNDI context. If lookup is disabled, or the
 * name is not bound, a queue of that name is created on the owner's current JMS session.
 * Subclasses reach the owner through getMessageServiceConnection.
 */
package com.lorvemex.messageService.JMS.delegates;

import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.JMS.IJMSMessageServiceConnectionDelegate;
import com.lorvemex.messageService.JMS.IJMSMessageServiceSession;
import com.lorvemex.messageService.JMS.JMSMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Base delegate implementation to perform connection specific operations
 * 
 */
public class BaseConnectionDelegate implements IJMSMessageServiceConnectionDelegate {

  private static final Logger logger = Logger.getLogger(BaseConnectionDelegate.class);
  /**
   * Owner that supplies the client ID, the JNDI lookup switch and context, and the session used to
   * create queues.
   */
  private JMSMessageServiceConnection messageServiceConnection;
  private String connectionName;
  /**
   * Set to null after a successful close, which makes any later close call do nothing.
   */
  private Connection connection;

  /**
   * Constructor for base delegate
   * 
   * @param messageServiceConnection The message service connection
   * @param connectionName The connection name
   * @param connection The JMS connection
   */
  public BaseConnectionDelegate(final JMSMessageServiceConnection messageServiceConnection,
      final String connectionName, final Connection connection) {
    this.messageServiceConnection = messageServiceConnection;
    this.connectionName = connectionName;
    this.connection = connection;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void open() throws MessagingException {
    // The client ID is set before start because JMS only accepts a client ID before the connection
    // is used; a JMSException from either step becomes a MessagingException.
    try {
      try {
        getJMSConnection().setClientID(getMessageServiceConnection().getClientId());
      } catch (final JMSException e) {
        throw new MessagingException(e);
      }
      logger.log(300, "Starting JMS Connection to " + connectionName);
      connection.start();
      logger.log(300, "Started JMS Connection to " + connectionName);
    } catch (final JMSException ex) {
      throw new MessagingException(ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws MessagingException {
    if (connection != null) {
      try {
        connection.close();
        // Cleared only after close succeeds, so a failed close keeps the reference and a later
        // call tries again.
        connection = null;
      } catch (final JMSException e) {
        throw new MessagingException(e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Connection getJMSConnection() {
    return connection;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Destination createDestination(final String queueName) throws MessagingException {

    try {
      // First attempt to lookup the destination in JNDI
      if (messageServiceConnection.getJndiDestinationLookupEnabled()) {
        logger.log(300, String.format("Attempting to lookup queue in JNDI for name %s", queueName));
        try {
          // A bound object that is not a Destination fails this cast and is wrapped by the outer
          // catch instead of falling back to creating a queue.
          return (Destination) messageServiceConnection.getJndiContext().lookup(queueName);
        } catch (final NamingException e) {
          // A NamingException is only logged; control falls through to create a queue with the
          // same name.
          logger.log(800, "Failed to lookup queue in JNDI - attempting to create directly " + queueName);

          // create the destination if it does not exist
        }
      }

      return ((IJMSMessageServiceSession) messageServiceConnection.getSession()).getJMSSession()
          .createQueue(queueName);
    } catch (final Exception e) {
      throw new MessagingException(e);
    }
  }

  /**
   * Gets the message service broker connection
   * 
   * @return The message service broker connection
   */
  protected JMSMessageServiceConnection getMessageServiceConnection() {
    return messageServiceConnection;
  }
}
