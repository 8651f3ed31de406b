/*
 * Keeps one lazily created KafkaInMemoryQueue per client id, so repeated lookups for a client
 * share the same buffered records.
 */
package com.lorvemex.messageService.kafka.utils;

import java.util.HashMap;
import java.util.Map;

public class KafkaInMemoryQueueHandler
{
	
	private static KafkaInMemoryQueueHandler instance = null;
	private Map<String, KafkaInMemoryQueue> inMemoryQueues = null;
	
	private KafkaInMemoryQueueHandler()
	{
		inMemoryQueues = new HashMap<String, KafkaInMemoryQueue>();
	
	}
	
	public static KafkaInMemoryQueueHandler getInstance()
	{
		if(instance == null)
		{
			instance = new KafkaInMemoryQueueHandler();
		}
		return instance;
	}
	
	public KafkaInMemoryQueue getQueue(String queueName, String clientId)
	{
		// Keyed by clientId alone: a later call with the same id and another queueName gets the
		// existing queue under its first name.
		KafkaInMemoryQueue queue = inMemoryQueues.get(clientId);
		if(queue == null)
		{
			queue = new KafkaInMemoryQueue(queueName);
			inMemoryQueues.put(clientId, queue);
		}
		return queue;
	}
}
