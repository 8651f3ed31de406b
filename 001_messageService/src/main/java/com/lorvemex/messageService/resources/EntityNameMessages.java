/*
 * Resource bundle that maps entity name keys to display names for the message service. Each key is
 * also exposed as a constant, so callers share one spelling.
 */
package com.lorvemex.messageService.resources;

import com.lorvemex.core.resources.IMessageResourceBundle;

import java.util.ListResourceBundle;

public class EntityNameMessages extends ListResourceBundle implements IMessageResourceBundle
    {
    /**
     * The fully qualified class name, which ResourceBundle.getBundle takes as the base name to
     * load this class.
     */
    public static final String BASE_NAME = EntityNameMessages.class.getName();

    public static final String ACTIVE_SUBSCRIPTION_NAME = "activeSubscription.Name";
    public static final String MESSAGE_NAME = "message.Name";
    public static final String MESSAGE_POINTER_NAME = "messagePointer.Name";
    public static final String EXTERNAL_CORRELATION_DATA_NAME = "externalCorrelationData.Name";
    public static final String ACTIVE_QUEUE_NAME = "activeQueue.Name";
    
    @Override
    public Object[][] getContents()
        {
        // ListResourceBundle reads this array to build its lookup table. The array itself is
        // returned, not a copy, and the friendly-name key is written as a literal rather than as
        // one of the constants above.
        return contents;
        }

    private Object[][] contents = {
                    { "RESOURCE_FRIENDLY_NAME", "Message Service Entity Names" },
                    { ACTIVE_SUBSCRIPTION_NAME, "Active Subscription" },
                    { MESSAGE_NAME, "Message" },
                    { MESSAGE_POINTER_NAME, "Message Pointer" },
                    { EXTERNAL_CORRELATION_DATA_NAME, "External Correlation Data" },
                    { ACTIVE_QUEUE_NAME, "Active Queue" } 
                    };
    }
