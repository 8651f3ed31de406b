/*
 * Hands out records from a Kafka consumer one at a time: read polls only when the local queue is
 * empty, keeps the whole batch, and returns its head. The poll timeout is read from core
 * configuration under POLL_TIMEOUT_MS_PROPERTY, with DEFAULT_POLL_TIMEOUT_MS passed as the
 * default. A caller that finds another read under way gets null at once instead of waiting.
 */
package com.lorvemex.messageService.kafka.utils;

import com.lorvemex.core.utilities.PropertyRegistry;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;

public class KafkaInMemoryQueue
{
	
	public static final int DEFAULT_POLL_TIMEOUT_MS = 5000; 
	public static final String POLL_TIMEOUT_MS_PROPERTY = "Kafka.PollTimeoutMilliseconds";
	private String queueName = null;
	private Queue<ConsumerRecord<String, byte[]>> queue = null;
	private boolean isReading = false;
	private int pollTimeoutMillis = 0;
	
	public KafkaInMemoryQueue(String queueName)
	{
		this.queueName = queueName;
		this.queue = new LinkedList<ConsumerRecord<String,byte[]>>();
		pollTimeoutMillis = PropertyRegistry.getCoreConfigs().getIntProperty(POLL_TIMEOUT_MS_PROPERTY, DEFAULT_POLL_TIMEOUT_MS);
	}
	
	public ConsumerRecord<String,byte[]> read(final Consumer<String, byte[]> consumer)
	{
		// Null therefore means either that another read holds the flag or that no record arrived.
		if(isReading)
		{
			return null;
		}
		
		synchronized (this) 
		{
			isReading = true;
			// The flag is cleared even when the poll throws, so later reads poll again.
			try
			{
				if(queue.isEmpty())
				{
					// Blocks up to pollTimeoutMillis; an empty poll leaves the queue empty and read
					// returns null.
					ConsumerRecords<String, byte[]> records = consumer.poll(pollTimeoutMillis);
					for (ConsumerRecord<String, byte[]> queuedRecord : records)
					{
						queue.offer(queuedRecord);
					}
				}
				
				// Takes one record per call and leaves the rest of the batch in the queue; a poll
				// of three records serves this call and the next two without polling again.
				return queue.poll();
			}
			finally
			{
				isReading = false;
			}
		}
	}
	
	public String getQueueName()
	{
		return queueName;
	}
	
	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}
}
