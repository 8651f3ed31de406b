/*
 * Describes one transfer of items from a queue on one connection provider to a queue on another,
 * together with the state of its latest attempt: the result, the count transferred and the retry
 * delay. equals and hashCode rest only on the two provider ids and the two queue names, so items
 * for the same route match even when their process ids differ. getRetryTime adds the retry delay
 * to the time of creation or of the last reset, and reset returns the attempt state to how the
 * constructor left it.
 */
package com.lorvemex.messageService.queueConnector;

import com.lorvemex.core.processConnections.IConnectionProviderDef;

public class QueueConnectorWorkItem implements IQueueConnectorWorkItem {

    private IConnectionProviderDef fromProviderDef;

    private String fromQueueName;

    private IConnectionProviderDef toProviderDef;

    private String toQueueName;

    private int numberOfItems = 1;

    private int numberOfItemsTransferred = 0;

    /**
     * Starts as RESULT_UNKNOWN and returns to it on reset; setResult accepts any string, not only
     * the interface's result constants.
     */
    private String result = RESULT_UNKNOWN;

    private long retryDelay = 0;

    /**
     * Set only by the constructor and by reset, and read only by getRetryTime.
     */
    private long lastTryTime = 0;

    private String processId = null;

    private String transform = null;
    
    /**
     * Stored as given and left untouched by reset.
     */
    private long lastSubscribeTime = 0;
    
    private int configuredPollInterval = 0;

    /**
     * Stamps the current time as the last try, so getRetryTime is measured from creation until
     * reset is called.
     */
    public QueueConnectorWorkItem(String processId, IConnectionProviderDef fromProviderDef, String fromQueueName, IConnectionProviderDef toProviderDef, String toQueueName, int numberOfItems) {
        this.fromProviderDef = fromProviderDef;
        this.fromQueueName = fromQueueName;
        this.toProviderDef = toProviderDef;
        this.toQueueName = toQueueName;
        this.numberOfItems = numberOfItems;
        this.processId = processId;

        this.lastTryTime = System.currentTimeMillis();
    }

    @Override
    public IConnectionProviderDef getFromProviderDef() {

        return this.fromProviderDef;
    }

    @Override
    public String getFromQueueName() {

        return this.fromQueueName;
    }

    @Override
    public IConnectionProviderDef getToProviderDef() {

        return this.toProviderDef;
    }

    @Override
    public String getToQueueName() {

        return this.toQueueName;
    }

    @Override
    public int getNumberOfItems() {

        return this.numberOfItems;
    }

    @Override
    public String getProcessId() {

        return this.processId;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj instanceof QueueConnectorWorkItem) {
            // get param accessed by full name here as both objects are of same class
            QueueConnectorWorkItem otherItem = (QueueConnectorWorkItem)obj;

            // Both items need non-null provider defs, provider ids and queue names here, or the
            // comparison throws NullPointerException; processId, transform and counters are not
            // compared.
            if (otherItem.getFromProviderDef().getConnectionProviderId().equals(this.fromProviderDef.getConnectionProviderId())) {

                if (otherItem.getToProviderDef().getConnectionProviderId().equals(this.toProviderDef.getConnectionProviderId())) {

                    if (otherItem.fromQueueName.equals(this.fromQueueName)) {
                        if (otherItem.toQueueName.equals(this.toQueueName)) {

                            return true;
                        }
                    }

                }

            }

        }

        return false;
    }

    @Override
    public int hashCode() {
        // Built from the fields equals compares, so equal items hash alike. Concatenation joins
        // without separators, so for example queue names "ab"+"c" and "a"+"bc" give the same string.
        String s = this.fromProviderDef.getConnectionProviderId() + this.toProviderDef.getConnectionProviderId() + this.fromQueueName + this.toQueueName;

        return s.hashCode();
    }

    @Override
    public String toString() {

        // Format is processId:fromProviderId:toProviderId:fromQueue:toQueue; a null processId
        // prints as null.
        return this.processId + ":" + this.fromProviderDef.getConnectionProviderId() + ":" + this.toProviderDef.getConnectionProviderId() + ":" + this.fromQueueName + ":" + this.toQueueName;
    }

    @Override
    public String getResult() {
        return this.result;
    }

    @Override
    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public int getNumberOfItemsTransferred() {

        return this.numberOfItemsTransferred;
    }

    @Override
    public void setNumberOfItemsTransferred(int number) {
        this.numberOfItemsTransferred = number;
    }

    @Override
    public long getRetryDelay() {
        return this.retryDelay;
    }

    @Override
    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }

    @Override
    public long getRetryTime() {
        // Milliseconds since the epoch, like currentTimeMillis; for example, a last try at 10,000
        // with a 5,000 delay gives 15,000, and a zero delay gives the last try time itself.
        return this.lastTryTime + this.retryDelay;
    }

    @Override
    public void reset() {
        // Only the attempt state is cleared; the route, item count, transform, subscribe time and
        // poll interval keep their values.
        this.numberOfItemsTransferred = 0;
        this.lastTryTime = System.currentTimeMillis();
        this.result = IQueueConnectorWorkItem.RESULT_UNKNOWN;
        this.retryDelay = 0;
    }

    @Override
    public String getTransform() {
        return this.transform;
    }

    @Override
    public void setTransform(String transform) {
        this.transform = transform;
    }

    @Override
    public long getLastSubscribeTime() {
        return this.lastSubscribeTime;
    }

    @Override
    public void setLastSubscribeTime(long lastSubscribeTime) {
        this.lastSubscribeTime = lastSubscribeTime;
    }

    public int getConfiguredPollInterval() {
        return this.configuredPollInterval;
    }

    public void setConfiguredPollInterval(int configuredPollInterval) {
        this.configuredPollInterval = configuredPollInterval;
    }


}
