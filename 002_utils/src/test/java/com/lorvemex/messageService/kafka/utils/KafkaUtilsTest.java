/*
 * Drives the in-memory Kafka queue with a MockConsumer that records each poll timeout. The queue
 * must hand out one poll's records one at a time before polling again. It must give null on an
 * empty poll and recover after a failed one. The test also checks that records parse back into
 * messages and that commits store the next offset for each partition. Client ids are normalized
 * before the queue lookup, so two spellings of an id share one queue.
 */
package com.lorvemex.messageService.kafka.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorvemex.messageService.message.MessageSerializer;
import com.lorvemex.messageService.message.TextMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

class KafkaUtilsTest {

    private static final TopicPartition P0 = new TopicPartition("orders", 0);
    private static final TopicPartition P1 = new TopicPartition("orders", 1);

    @Test
    void queueHandsOutOnePollAtATimeAndCommitsTheNextOffsets() throws Exception {
        List<Duration> polls = new ArrayList<>();
        // The override records each timeout passed to poll and is synchronized like the method it
        // overrides.
        MockConsumer<String, byte[]> consumer = new MockConsumer<>(OffsetResetStrategy.EARLIEST) {
            @Override
            public synchronized ConsumerRecords<String, byte[]> poll(Duration timeout) {
                polls.add(timeout);
                return super.poll(timeout);
            }
        };
        consumer.assign(List.of(P0, P1));
        // With EARLIEST reset, the assigned partitions need beginning offsets before the first
        // poll.
        consumer.updateBeginningOffsets(Map.of(P0, 0L, P1, 0L));
        TextMessage message = new TextMessage();
        message.setDestination("orders");
        message.setText("hello");
        // Real serialized bytes let parseMessage rebuild the message from the records.
        byte[] bytes = new MessageSerializer().getBytes(message);
        ConsumerRecord<String, byte[]> first = new ConsumerRecord<>("orders", 0, 0, "k", bytes);
        ConsumerRecord<String, byte[]> second = new ConsumerRecord<>("orders", 0, 1, "k", bytes);
        ConsumerRecord<String, byte[]> third = new ConsumerRecord<>("orders", 1, 7, "k", bytes);
        consumer.addRecord(first);
        consumer.addRecord(second);

        KafkaInMemoryQueue queue = KafkaInMemoryQueueHandler.getInstance().getQueue("orders",
                KafkaUtils.getFormattedClientId("till 1/a-b.c_d"));
        // Formatting "till 1/a-b.c_d" gives "till1a-b.c_d": the space and slash are dropped and
        // the dash, dot and underscore are kept, so both ids reach the same queue.
        assertSame(queue, KafkaInMemoryQueueHandler.getInstance().getQueue("orders", "till1a-b.c_d"));
        // The first read polls once and gets both records on partition 0, returning the first.
        assertSame(first, queue.read(consumer));
        // Added after that poll, so the record is not in the buffer yet.
        consumer.addRecord(third);
        assertSame(second, queue.read(consumer));
        // The second record comes from the buffer; so far only one poll has run, with a 5000 ms
        // timeout.
        assertEquals(List.of(Duration.ofMillis(5000)), polls, "the buffer is used before polling again");
        assertSame(third, queue.read(consumer));
        // The second poll gave the third record; this third poll is empty, which is why
        // polls.size() is 3.
        assertNull(queue.read(consumer), "an empty poll gives nothing");
        assertEquals(3, polls.size());
        consumer.setPollException(new KafkaException("broker gone"));
        // The poll exception reaches the caller.
        assertThrows(KafkaException.class, () -> queue.read(consumer));
        ConsumerRecord<String, byte[]> fourth = new ConsumerRecord<>("orders", 0, 2, "k", bytes);
        consumer.addRecord(fourth);
        assertSame(fourth, queue.read(consumer), "a failed poll does not stop later reads");

        assertEquals("hello", ((TextMessage) KafkaUtils.parseMessage(third)).getText());
        assertEquals("orders", KafkaUtils.parseMessage(third).getDestination());
        assertNull(KafkaUtils.parseMessage(null));
        // Two zero bytes cannot be parsed, and parseMessage returns null instead of throwing.
        assertNull(KafkaUtils.parseMessage(new ConsumerRecord<>("orders", 0, 2, "k", new byte[] {0, 0})), "unreadable");

        // Each committed offset is the last record's offset plus one: partition 0 had offsets 0
        // and 1, giving 2, and partition 1 had offset 7, giving 8.
        KafkaUtils.commitBulk(consumer, List.of(first, second));
        KafkaUtils.commitSingle(consumer, third);
        Map<TopicPartition, OffsetAndMetadata> committed = consumer.committed(Set.of(P0, P1));
        assertEquals(2, committed.get(P0).offset());
        assertEquals(8, committed.get(P1).offset());
    }
}
