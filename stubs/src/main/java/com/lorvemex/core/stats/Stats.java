package com.lorvemex.core.stats;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/** Stand-in for the framework's thread-safe request statistics. */
public class Stats implements IStats {

    private volatile String applicationId;
    private volatile Date startDate;
    private final Map<String, LongAdder> counts = new ConcurrentHashMap<>();
    private final Map<String, LongAdder> times = new ConcurrentHashMap<>();
    private final AtomicLong totalCount = new AtomicLong();
    private final AtomicLong totalTime = new AtomicLong();

    public Stats() {
    }

    @Override
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public void setStartDate(Date startDate) {
        this.startDate = startDate == null ? null : new Date(startDate.getTime());
    }

    @Override
    public Date getStartDate() {
        return startDate == null ? null : new Date(startDate.getTime());
    }

    /** Not kept: nothing reads it back (the MBean shows StartDate). */
    @Override
    public void setStartTime(long startTime) {
    }

    @Override
    public void incrementCount(String key) {
        counts.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    @Override
    public void incrementTime(String key, long millis) {
        times.computeIfAbsent(key, k -> new LongAdder()).add(millis);
    }

    @Override
    public void incrementTotalCount() {
        totalCount.incrementAndGet();
    }

    @Override
    public void incrementTotalTime(long millis) {
        totalTime.addAndGet(millis);
    }

    @Override
    public long getTotalCount() {
        return totalCount.get();
    }

    @Override
    public long getTotalTime() {
        return totalTime.get();
    }

    @Override
    public Map<String, Long> getCounts() {
        return snapshot(counts);
    }

    @Override
    public Map<String, Long> getTimes() {
        return snapshot(times);
    }

    private static Map<String, Long> snapshot(Map<String, LongAdder> values) {
        Map<String, Long> copy = new TreeMap<>();
        values.forEach((key, value) -> copy.put(key, value.sum()));
        return copy;
    }
}
