package com.lorvemex.messageService.queueConnector;

import com.lorvemex.core.processConnections.IConnectionProviderDef;

/**
 * One transfer job moving items from a queue on one connection provider to a queue on another,
 * tracking its result and retry timing.
 */
public interface IQueueConnectorWorkItem {

    public static final String RESULT_UNKNOWN = "UNKNOWN";
    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_CONNECTION_ERROR = "CONNECTION_ERROR";
    public static final String RESULT_TRANSFER_ERROR = "TRANSFER_ERROR";

    public abstract String getProcessId();

    public abstract IConnectionProviderDef getFromProviderDef();

    public abstract IConnectionProviderDef getToProviderDef();

    public abstract String getFromQueueName();

    public abstract String getToQueueName();

    /**
     * Maximum number of items to move in one transfer attempt.
     */
    public abstract int getNumberOfItems();

    /**
     * Returns the result of the transfer operation
     */
    public abstract String getResult();

    /**
     * Sets the result of the transfer operation
     */
    public abstract void setResult(String result);

    /**
     * Number of items actually moved in the last attempt, reset to zero by reset().
     */
    public abstract int getNumberOfItemsTransferred();

    /**
     * Sets the number of items transferred
     */
    public abstract void setNumberOfItemsTransferred(int numberOfItemsTransferred);

    /**
     * Gets the retry delay
     */
    public abstract long getRetryDelay();

    /**
     * Sets the retry delay
     */
    public abstract void setRetryDelay(long retryInterval);

    /**
     * Poll interval as configured, kept apart from the retry delay that changes between attempts.
     */
    public abstract int getConfiguredPollInterval();

    public abstract void setConfiguredPollInterval(int configuredPollInterval);

    /**
     * Returns the time that the object should next be retried
     */
    public abstract long getRetryTime();

    /**
     * Resets the object as if it had just been created for first try
     */
    public abstract void reset();

    /**
     * Specifies optional transform.
     */
    public abstract String getTransform();

    public abstract void setTransform(String transform);

    /**
     * Gets the last time this item subscribed to a service or connection.
     */
    public abstract long getLastSubscribeTime();

    public abstract void setLastSubscribeTime(long lastSubscribeTime);

}
