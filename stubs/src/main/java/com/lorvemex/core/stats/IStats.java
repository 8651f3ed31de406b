package com.lorvemex.core.stats;

import java.util.Date;
import java.util.Map;

/** Stand-in for the framework's request statistics: counts and times per key, and totals. */
public interface IStats {

    void setApplicationId(String applicationId);

    String getApplicationId();

    void setStartDate(Date startDate);

    Date getStartDate();

    void setStartTime(long startTime);

    void incrementCount(String key);

    void incrementTime(String key, long millis);

    void incrementTotalCount();

    void incrementTotalTime(long millis);

    long getTotalCount();

    long getTotalTime();

    /** A snapshot of the counts by key. */
    Map<String, Long> getCounts();

    /** A snapshot of the times (ms) by key. */
    Map<String, Long> getTimes();
}
