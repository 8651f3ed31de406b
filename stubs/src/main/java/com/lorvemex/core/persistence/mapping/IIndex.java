package com.lorvemex.core.persistence.mapping;

import java.util.List;

/** Stand-in for the framework's index mapping: an index's name, columns and uniqueness. */
public interface IIndex {

    String getIndexName();

    List<String> getColumns();

    boolean isUnique();
}
