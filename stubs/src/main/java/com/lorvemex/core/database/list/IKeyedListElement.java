package com.lorvemex.core.database.list;

import java.util.Map;

/** Stand-in for the framework's list element: the entity key and the listed columns by the names asked for. */
public interface IKeyedListElement<K> {

    K getKey();

    Map<String, Object> getData();
}
