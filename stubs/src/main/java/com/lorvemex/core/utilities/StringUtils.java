package com.lorvemex.core.utilities;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the framework's null-safe string helpers. */
public class StringUtils {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean compareStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    /** A new identifier, unique per call. */
    public static String getVMID() {
        return UUID.randomUUID().toString();
    }

    /** A unique identifier, written in reverse. */
    public static String getReverseVMID() {
        return new StringBuilder(getVMID()).reverse().toString();
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static String findAndReplace(String text, String find, String replace) {
        if (text == null || isEmpty(find)) {
            return text;
        }
        return text.replace(find, replace == null ? "" : replace);
    }

    /** Replaces each ${name} by the setting or system property of that name, else the environment's. */
    public static String resolvePlaceholders(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = PropertyRegistry.getCoreConfigs().getProperty(name);
            if (value == null) {
                value = System.getenv(name);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
