package com.lorvemex.core.entities;

import java.util.Date;

/** Stand-in for the framework's timestamped entity: holds its last-updated time. */
public interface ITimestampedEntity {

    void setLastUpdated(Date lastUpdated);

    Date getLastUpdated();
}
