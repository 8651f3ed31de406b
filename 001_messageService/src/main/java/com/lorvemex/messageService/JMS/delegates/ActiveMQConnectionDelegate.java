package com.lorvemex.messageService.JMS.delegates;

import com.lorvemex.messageService.JMS.IJMSMessageServiceSession;
import com.lorvemex.messageService.JMS.JMSMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * Extension delegate to perform ActiveMQ specific operations such as topic management
 * 
 * @deprecated
 */
@Deprecated
public class ActiveMQConnectionDelegate extends BaseConnectionDelegate {

  /**
   * Constructor for a new ActiveMQ connection delegate
   * 
   * @param messageServiceConnection The message service connection
   * @param connectionName The connection name
   * @param connection The JMS connection
   */
  public ActiveMQConnectionDelegate(final JMSMessageServiceConnection messageServiceConnection,
      final String connectionName, final Connection connection) {

    // The JMS connection is only stored here; open() sets its client ID and starts it.
    super(messageServiceConnection, connectionName, connection);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void open() throws MessagingException {
    try {
      // ActiveMQ needs a client ID before durable topic subscribers can be created, and JMS only
      // accepts it before the connection is first used.
      getJMSConnection().setClientID(getMessageServiceConnection().getClientId());
    } catch (JMSException e) {
      throw new MessagingException(e);
    }

    // The base open() sets the client ID again before starting, so the connection receives
    // setClientID twice.
    super.open();
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public Destination createDestination(final String queueName) throws MessagingException {

    // Any failure, including the cast to IJMSMessageServiceSession, is rethrown as
    // MessagingException.
    try {
      // Create a topic rather than a queue so that durable subscribers
      // can be used to receive the messages
      return ((IJMSMessageServiceSession) getMessageServiceConnection().getSession())
          .getJMSSession().createTopic(queueName);
    } catch (Exception e) {
      throw new MessagingException(e);
    }
  }

}
