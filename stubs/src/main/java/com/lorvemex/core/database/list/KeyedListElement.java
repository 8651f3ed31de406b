package com.lorvemex.core.database.list;

import java.util.Map;

/** The stand-in's list element. */
public class KeyedListElement<K> implements IKeyedListElement<K> {

    private final K key;
    private final Map<String, Object> data;

    public KeyedListElement(K key, Map<String, Object> data) {
        this.key = key;
        this.data = data;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return key + " " + data;
    }
}
