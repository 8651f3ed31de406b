package com.lorvemex.core.localisation;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the framework's localised messages: the key's text in the resource bundle named by
 * the path (e.g. "MessageService/MessageServiceMessages"), or the key itself when the bundle or key
 * is missing.
 */
public class MessageResources {

    private MessageResources() {
    }

    public static String getLocalizedMessage(String bundleName, String key) {
        try {
            return ResourceBundle.getBundle(bundleName.replace('/', '.')).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
