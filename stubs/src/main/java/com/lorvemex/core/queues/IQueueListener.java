package com.lorvemex.core.queues;

/** Stand-in for the framework's queue listener; the code only passes it around. */
public interface IQueueListener {
}
