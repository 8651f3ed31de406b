/*
 * Stands in for a JMS queue in the shared queue manager, holding only an ID, a name, a type label
 * and a status so the queue can be found by name. Reading and writing are refused here because
 * they go through a message service session. Listener and clear calls do nothing, and destroy only
 * changes the status.
 */
package com.lorvemex.messageService.JMS.queues;

import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.IQueueInformation;
import com.lorvemex.core.queues.IQueueListener;
import com.lorvemex.core.queues.IQueueReader;
import com.lorvemex.core.queues.IQueueWriter;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.message.IMessage;

/**
 * A reference to a message queue for use inside the message manager for locating a queue of the
 * appropriate type.
 * 
 */
public class JMSMessageQueueReference implements IQueue<IMessage> {

  /**
   * Each instance takes its own ID from StringUtils.getVMID() when it is created; nothing here
   * changes it afterwards.
   */
  private String queueId = StringUtils.getVMID();
  private String queueName = "";
  /**
   * Starts as RUNNING; destroy is the only method that changes it, and nothing moves it back.
   */
  private IQueue.Status status = IQueue.Status.RUNNING;
  /**
   * The JMS readers and writers in this package register their references with the label "JMS".
   */
  private String queueType = "";

  /**
   * Constructor
   * 
   * @param queueName
   * @param queueType
   */
  public JMSMessageQueueReference(final String queueName, final String queueType) {
    this.queueName = queueName;
    this.queueType = queueType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String addListener(final IQueueListener listener) throws QueueException {
    // The listener is not stored, so it is never notified and the caller gets null instead of a
    // listener ID.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() throws QueueException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy() throws QueueException {
    // Only the status changes; no JMS resources are held by this reference to release.
    this.status = IQueue.Status.DESTROYED;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQueueID() throws QueueException {
    return queueId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQueueName() throws QueueException {
    return queueName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IQueue.Status getQueueStatus() throws QueueException {
    return this.status;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQueueType() throws QueueException {
    return queueType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IQueueReader<IMessage> getReader() throws QueueException {
    // Always throws; a reader for this queue is built on a session as a JMSQueueReader instead.
    throw new QueueException("CouldNotGetReader",
        "Message queue readers must be managed in a message service session.");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IQueueWriter<IMessage> getWriter() throws QueueException {
    throw new QueueException("CouldNotGetWriter",
        "Message queue writers must be managed in a message service session.");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeAllListeners() throws QueueException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeListener(final String listenerID) throws QueueException {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeReader(final String readerID) throws QueueException {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeWriter(final String writerID) throws QueueException {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setQueueName(final String queueName) throws QueueException {
    // Renames only this reference; readers and writers already created keep the queue name they
    // were given.
    this.queueName = queueName;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IQueueInformation getQueueInformation() throws QueueException {
    return null;
  }
}
