package com.lorvemex.core.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Stand-in for the framework's date helpers. */
public class DateUtils {

    private static final Date BEGINNING_OF_TIME = new Date(0L);

    private DateUtils() {
    }

    public static Date getNow() {
        return new Date();
    }

    /** One fixed date, earlier than any real one. */
    public static Date beginningOfTime() {
        return (Date) BEGINNING_OF_TIME.clone();
    }

    public static Date addMinutes(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60_000L);
    }

    public static String formatUTFDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String formatYYYYMMDD(Date date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    public static String formatYYYYMMDDhhmmssSSS(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
    }

    /** True when the time since {@code start} has reached the timeout. */
    public static boolean testTimeout(long start, long now, long timeoutMillis) {
        return now - start >= timeoutMillis;
    }
}
