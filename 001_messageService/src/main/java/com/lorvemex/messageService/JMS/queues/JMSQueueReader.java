/*
 * Receives messages from a named JMS destination and converts them into message service messages.
 * The constructor first registers a JMSMessageQueueReference with the queue manager if the name is
 * not yet known locally. It then asks the session's connection for the destination and makes a
 * plain consumer when the JMS session is a QueueSession, or a durable subscriber for any other
 * session. The read methods differ only in how long they wait, and each passes the received JMS
 * message through convertMessage, which handles bytes and text bodies. The consumer is made once
 * and used until close.
 */
package com.lorvemex.messageService.JMS.queues;

import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.managers.ManagerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.managers.IQueueManager;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.JMS.IJMSMessageServiceConnection;
import com.lorvemex.messageService.JMS.IJMSMessageServiceSession;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * JMS Message Reader for local peristent queue messages.
 * 
 */
public class JMSQueueReader implements IMessageReader<IMessage> {

  private static Logger log = Logger.getLogger(JMSQueueReader.class
      .getName());

  /**
   * The constructor casts this to IJMSMessageServiceSession and its connection to
   * IJMSMessageServiceConnection, so other session types fail with a ClassCastException.
   */
  private IMessageServiceSession session = null;
  private String queueReaderId = "";
  private String queueName = null;

  private Destination destination = null;
  private MessageConsumer consumer = null;

  /**
   * Constructor
   * 
   * @param session
   * @param queueName
   * @throws QueueException
   */
  public JMSQueueReader(final IMessageServiceSession session,
      final String queueName) throws QueueException {
    this.session = session;
    // Serves as both the queue ID and the reader ID reported below.
    this.queueReaderId = StringUtils.getVMID();
    this.queueName = queueName;
    try {
      IQueueManager queueManager = QueueManager.getInstance();
      // Registration failures are only logged; the reader is still built and reads from JMS
      // without the local reference.
      if (!queueManager.testLocalQueue(queueName)) {
        queueManager
            .addQueue(new JMSMessageQueueReference(
                queueName, "JMS"));
      }
    } catch (ManagerException e) {
      log.log(1000, "Failed to register JMS message queue :" + queueName);

    } catch (QueueException e) {
      log.log(1000, "Failed to register JMS message queue :" + queueName);
    }

    try {

    	/* 
    	 * We need to use the createDurableSubscriber method to subscribe
    	 * rather than createConsumer so that multiple subscribers can
    	 * get messages.
    	 */
    	
      if (((IJMSMessageServiceSession) session).getJMSSession() instanceof QueueSession) {
        this.destination = ((IJMSMessageServiceConnection) session
            .getConnection()).createDestination(queueName);
        this.consumer = ((IJMSMessageServiceSession) session)
            .getJMSSession().createConsumer(destination);
      } else {
        this.destination = ((IJMSMessageServiceConnection) session
            .getConnection()).createDestination(queueName);
        // Any other session is treated as topic based: the destination is cast to Topic and the
        // queue name is used as the subscription name, so a client ID has one durable
        // subscription per topic.
        this.consumer = ((IJMSMessageServiceSession) session)
            .getJMSSession()
            .createDurableSubscriber((Topic)this.destination, queueName);
      }
    } catch (JMSException jmse) {
      // Reached only on a JMSException; any consumer already made is closed before the error is
      // rethrown as a QueueException.
      if (this.consumer != null) {
        try {
          this.consumer.close();
        } catch (Exception e) {
          log.log(1000,
              "Failed to close consumer on error for " + queueName);
        }
      }
      throw new QueueException(jmse);
    }
  }

  @Override
  public String getQueueType() throws QueueException {
    return "JMS";
  }

  /**
   * Does nothing with the message ID; no JMS acknowledgement is sent from this method.
   */
  @Override
  public void acknowledge(final long messageId) throws QueueException {

  }

  @Override
  public IMessage read() throws QueueException {
    try {
      // receiveNoWait returns null at once when nothing is waiting, and that null is passed on to
      // the caller.
      Message message = this.consumer.receiveNoWait();
      if (message == null) {
        return null;
      }
      return convertMessage(message);
    } catch (Exception e) {
      // Failures from conversion, such as an unreadable byte body, are wrapped here as well as
      // receive errors.
      throw new MessagingException(e);
    }
  }

  @Override
  public IMessage[] readBatch(final int batchSize) throws QueueException {
    return null;
  }

  @Override
  public IMessage readWait() throws QueueException, InterruptedException {
    try {
      // Blocks until a message arrives; JMS returns null if the consumer is closed while waiting.
      Message message = this.consumer.receive();
      if (message == null) {
        return null;
      }
      return convertMessage(message);
    } catch (Exception e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public IMessage readWait(final int waitTimeMillis) throws QueueException,
      InterruptedException {
    try {
      // Waits up to waitTimeMillis and returns null on timeout; under JMS rules a value of 0 waits
      // with no limit.
      Message message = this.consumer.receive(waitTimeMillis);
      if (message == null) {
        return null;
      }
      return convertMessage(message);
    } catch (Exception e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public void close() throws QueueException {
    // Closing the consumer releases the messages it holds; a durable subscription stays on the
    // broker.
    try {
      this.consumer.close();
    } catch (JMSException e) {
      throw new QueueException(e);
    }
  }

  @Override
  public int getNumberQueuedItems() throws QueueException {
    // TODO: Get number of items in JMS queue
    return 0;
  }

  @Override
  public String getQueueID() throws QueueException {
    return this.queueReaderId;
  }

  @Override
  public String getQueueName() throws QueueException {
    return this.queueName;
  }

  @Override
  public String getQueueReaderID() throws QueueException {
    return this.queueReaderId;
  }

  @Override
  public IQueue.Status getQueueStatus() throws QueueException {
    // Fixed value: the reader does not record whether close has been called.
    return IQueue.Status.RUNNING;
  }

  /**
   * Converts a JMS message into a message service message.
   * 
   * @param message
   * @return The converted message, or null for unsupported message types
   * @throws JMSException
   * @throws ClassNotFoundException
   * @throws IOException
   */
  private IMessage convertMessage(final Message message)
      throws JMSException, ClassNotFoundException, IOException {

    if (message instanceof BytesMessage) {

      // The body is copied in 1024-byte chunks until readBytes returns -1 at its end; a 2500-byte
      // body is read as 1024, 1024 and 452 bytes before the -1.
      byte[] bytes = new byte[1024];
      int len = ((BytesMessage) message).readBytes(bytes);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      while (len != -1) {
        bos.write(bytes, 0, len);
        len = ((BytesMessage) message).readBytes(bytes);
      }

      // The bytes are parsed as the output of MessageSerializer, which JMSQueueWriter uses when it
      // sends data messages.
      return new MessageDeserializer().parseBytes(
          bos.toByteArray());

    } else {
      // Any type other than bytes or text yields null, so a read then returns null just as when no
      // message arrived.
      if (message instanceof TextMessage) {
        ITextMessage<?> convMessage = new com.lorvemex.messageService.message.TextMessage();
        try {
          convMessage.setText(((TextMessage) message).getText());
          // Destination and reply-to are copied as their toString text and only when set; the
          // correlation ID and expiration are copied as given, and a JMS expiration of 0 means no
          // expiry.
          if (message.getJMSDestination() != null)
            convMessage.setDestination(message.getJMSDestination()
                .toString());
          convMessage.setCorrelationId(message.getJMSCorrelationID());
          if (message.getJMSReplyTo() != null)
            convMessage.setReplyTo(message.getJMSReplyTo().toString());
          convMessage.setExpiryTime(message.getJMSExpiration());
          return convMessage;
        } catch (PropertyValidationException e) {
          // Turned into a JMSException so the read methods wrap it into a MessagingException like
          // any other failure.
          throw new JMSException("Failed to convert text message.");
        }
      } else {
        // Other JMS message types are not supported
        return null;
      }
    }
  }

  @Override
  public void setNotifyObject(Object notify) {
    // Notification is not offered by this reader; callers poll with read or readWait.
    throw new UnsupportedOperationException(
        "Notification not supported for this queue type");
  }
}
