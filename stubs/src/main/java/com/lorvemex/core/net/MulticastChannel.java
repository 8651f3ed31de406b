package com.lorvemex.core.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in (host) for the framework's multicast transport: an in-process blocking channel of
 * (topic, text) notifications; publishers call {@link #publish}, the subscriber reads.
 */
public class MulticastChannel implements IMulticastSubscriber {

    private final BlockingQueue<IMulticastMessage> messages = new LinkedBlockingQueue<>();

    public void publish(String topic, String text) {
        messages.add(new IMulticastMessage() {
            @Override
            public String getTopic() {
                return topic;
            }

            @Override
            public String getText() {
                return text;
            }
        });
    }

    @Override
    public IMulticastMessage receiveMessageWait(int timeoutMillis) {
        try {
            return messages.poll(Math.max(timeoutMillis, 0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public IMulticastMessage receiveMessage() {
        return messages.poll();
    }
}
