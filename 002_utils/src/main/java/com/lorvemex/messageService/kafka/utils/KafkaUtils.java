/*
 * Static helpers around a Kafka consumer that commit offsets for handled records, turn a record's
 * bytes into an IMessage, and strip a client id down to permitted characters.
 */
package com.lorvemex.messageService.kafka.utils;

import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.MessageDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class KafkaUtils
{
    private static final Logger log = Logger.getLogger(KafkaUtils.class.getName());
    private static final MessageDeserializer deserializer = new MessageDeserializer();
    
    private KafkaUtils(){
        //do nothing
    }
	public static void commitBulk(final Consumer<String, byte[]> consumer, 
	                              final List<ConsumerRecord<String, byte[]>> records)
    {
		final Map<TopicPartition, OffsetAndMetadata> offsetUpdates = new HashMap<>(); 
		for (ConsumerRecord<String, byte[]> record : records)
        {
            final TopicPartition tp = new TopicPartition(record.topic(), record.partition());
            // Commits the offset of the next record to read, not the handled one; a record at
            // offset 41 commits 42.
            final OffsetAndMetadata oam = new OffsetAndMetadata(record.offset() + 1);
            // A later record from the same partition overwrites the earlier entry, so the last
            // record per partition in list order sets what is committed; an empty list commits an
            // empty map.
            offsetUpdates.put(tp, oam);
        }
        // Blocks until the broker confirms the commit, or throws.
        consumer.commitSync(offsetUpdates);
    }
    
    public static void commitSingle(final Consumer<String, byte[]> consumer, 
                                    final ConsumerRecord<String, byte[]> record)
    {
        final Map<TopicPartition, OffsetAndMetadata> offsetUpdates = new HashMap<>(); 
        final TopicPartition tp = new TopicPartition(record.topic(), record.partition());
        final OffsetAndMetadata oam = new OffsetAndMetadata(record.offset() + 1);
        offsetUpdates.put(tp, oam);
        consumer.commitSync(offsetUpdates);
    }
    
    public static IMessage parseMessage(final ConsumerRecord<String, byte[]> record)
    {
        IMessage msg = null;
        try
        {
            // A null record gives null, and so does a failed parse, so callers cannot tell the two
            // apart.
            if(null != record)
                msg = deserializer.parseBytes(record.value());
        }
        catch (IOException e)
        {
            log.log(1000, "Failed deserialise message from kafka queue: "+record.topic(), e);
        }
        return msg;
    }
    
    public static String getFormattedClientId(final String clientId)
    {
        // Removes every character outside ASCII letters, digits and the listed punctuation; "my
        // client#1" becomes "myclient1".
        return clientId.replaceAll("[^a-zA-Z0-9-._]", "");
    }
	
}
