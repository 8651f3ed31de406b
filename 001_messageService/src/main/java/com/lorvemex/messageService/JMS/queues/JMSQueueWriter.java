/*
 * Sends message service messages to a named JMS destination through a producer bound to that
 * destination. The constructor registers a JMSMessageQueueReference with the queue manager when
 * the name is not yet known locally. It then gets the destination from the session's connection
 * and creates the producer on the session's JMS session. Data messages are serialized into a
 * BytesMessage and text messages copied into a TextMessage, the two forms JMSQueueReader converts
 * back. The producer is used until close.
 */
package com.lorvemex.messageService.JMS.queues;

import com.lorvemex.core.managers.ManagerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.managers.IQueueManager;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.JMS.IJMSMessageServiceConnection;
import com.lorvemex.messageService.JMS.IJMSMessageServiceSession;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageSerializer;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

/**
 * JMS Message Writer for local peristent queue messages.
 * 
 */
public class JMSQueueWriter implements IMessageWriter<IMessage> {

  private static Logger log = Logger.getLogger(JMSQueueWriter.class
      .getName());

  private IMessageServiceSession session = null;
  private String queueName = null;
  /**
   * Set from StringUtils.getVMID() and reported only by getQueueWriterID; getQueueID reports the
   * queue name.
   */
  private String queueWriterId = "";

  private MessageProducer producer = null;
  private Destination destination = null;

  /**
   * Constructor
   * 
   * @param session
   * @param queueName
   * @throws QueueException
   */
  public JMSQueueWriter(final IMessageServiceSession session,
      final String queueName) throws QueueException {
    this.queueName = queueName;
    this.session = session;
    this.queueWriterId = StringUtils.getVMID();
    try {
      IQueueManager queueManager = QueueManager.getInstance();
      // A failure to register is only logged; the writer is still built and sends through JMS.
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
      // Both branches make a producer bound to the destination the connection resolves for
      // queueName; the session type does not change the result here.
      if (((IJMSMessageServiceSession) session).getJMSSession() instanceof QueueSession) {
        this.destination = ((IJMSMessageServiceConnection) session
            .getConnection()).createDestination(queueName);
        this.producer = ((IJMSMessageServiceSession) session)
            .getJMSSession().createProducer(destination);
      } else {
        this.destination = ((IJMSMessageServiceConnection) session
            .getConnection()).createDestination(queueName);
        this.producer = ((IJMSMessageServiceSession) session)
            .getJMSSession().createProducer(this.destination);
      }
    } catch (JMSException jmse) {
      // Reached only on a JMSException; any producer already made is closed before the error is
      // rethrown as a QueueException.
      if (this.producer != null) {
        try {
          this.producer.close();
        } catch (Exception e) {
          log.log(1000,
              "Failed to close producer on error for " + queueName);
        }
      }
      throw new QueueException(jmse);
    }
  }

  @Override
  public String getQueueType() throws QueueException {
    return "JMS";
  }

  @Override
  public void write(final IMessage messageData) throws QueueException {
    try {
      log.log(300, "Writing JMS Message to " + this.getQueueName());
      Message o = null;
      // IDataMessage is tested first, so a message that is both a data and a text message is sent
      // as bytes.
      if (messageData instanceof IDataMessage) {
        o = ((IJMSMessageServiceSession) session).getJMSSession()
            .createBytesMessage();
        ((BytesMessage) o).writeBytes(new MessageSerializer()
            .getBytes(messageData));
      } else {
        // Only the text is copied; the correlation ID, reply-to and expiry held by the message
        // service message are not set on the JMS message.
        if (messageData instanceof ITextMessage<?>) {
          o = ((IJMSMessageServiceSession) session).getJMSSession()
              .createTextMessage();
          ((TextMessage) o).setText(((ITextMessage<?>) messageData)
              .getText());
        }
      }

      this.producer.send(o);
    } catch (Exception e) {
      // Every failure, including serialization, is logged and rethrown as a QueueException.
      log.log(1000, "Failed to send message: " + e);
      throw new QueueException(e);
    }
  }

  @Override
  public void write(final IMessage[] messageBatch) throws QueueException {
    ((IJMSMessageServiceSession) session).getJMSSession();
    // Messages are sent one at a time; the first failure stops the loop and throws, after the
    // earlier messages have already been passed to send.
    for (IMessage messageData : messageBatch) {
      try {
        Message o = null;
        if (messageData instanceof IDataMessage) {
          o = ((IJMSMessageServiceSession) session).getJMSSession()
              .createBytesMessage();
          ((BytesMessage) o).writeBytes(new MessageSerializer()
              .getBytes(messageData));
        } else {
          if (messageData instanceof ITextMessage<?>) {
            o = ((IJMSMessageServiceSession) session).getJMSSession()
                .createTextMessage();
            ((TextMessage) o).setText(((ITextMessage<?>) messageData)
                .getText());
          }
        }

        // The producer was created bound to the destination, so none is passed here.
        this.producer.send(o);
      } catch (Exception e) {
        log.log(1000, "Failed to send message: " + e);
        throw new QueueException(e);
      }
    }
  }

  @Override
  public int getNumberQueuedItems() throws QueueException {
    return 0;
  }

  @Override
  public String getQueueID() throws QueueException {
    // Returns the queue name, whereas the reader returns its generated ID here.
    return this.queueName;
  }

  @Override
  public String getQueueName() throws QueueException {
    return this.queueName;
  }

  @Override
  public IQueue.Status getQueueStatus() throws QueueException {
    // Fixed value: the writer does not record whether close has been called.
    return IQueue.Status.RUNNING;
  }

  @Override
  public String getQueueWriterID() throws QueueException {
    return this.queueWriterId;
  }

  /**
   * Closes the producer created in the constructor.
   */
  @Override
  public void close() throws QueueException {
    try {
      this.producer.close();
    } catch (JMSException e) {
      throw new QueueException(e);
    }
  }
}
