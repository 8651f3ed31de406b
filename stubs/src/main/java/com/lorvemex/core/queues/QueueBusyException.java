package com.lorvemex.core.queues;

/** Stand-in for the framework's QueueBusyException: the queue is busy, retry after a wait. */
public class QueueBusyException extends QueueException {

    private static final long serialVersionUID = 1L;

    private final int waitTimeMillis;

    public QueueBusyException(Exception cause, String message, long waitTimeMillis) {
        super(cause, "QueueBusy", message);
        this.waitTimeMillis = (int) waitTimeMillis;
    }

    public int getWaitTimeMillis() {
        return waitTimeMillis;
    }
}
