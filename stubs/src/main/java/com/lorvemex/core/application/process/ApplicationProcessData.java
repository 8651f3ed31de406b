package com.lorvemex.core.application.process;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the framework's ApplicationProcessData: a map of data items by item name. */
public class ApplicationProcessData implements IApplicationProcessData {

    private final Map<String, Object> items = new HashMap<>();

    public ApplicationProcessData() {
    }

    @Override
    public boolean containsData(IApplicationProcessDataType type) {
        return items.containsKey(type.getName());
    }

    @Override
    public boolean containsNotNullData(IApplicationProcessDataType type) {
        return containsNotNullData(type.getName());
    }

    @Override
    public boolean containsNotNullData(String name) {
        return items.get(name) != null;
    }

    @Override
    public Object getData(IApplicationProcessDataType type) throws ApplicationProcessException {
        return getData(type.getName());
    }

    @Override
    public Object getData(String name) throws ApplicationProcessException {
        if (!items.containsKey(name)) {
            throw new NoApplicationDataElementException("No data item " + name);
        }
        return items.get(name);
    }

    @Override
    public void setData(IApplicationProcessDataType type, Object value) throws ApplicationProcessException {
        setData(type.getName(), value);
    }

    @Override
    public void setData(String name, Object value) throws ApplicationProcessException {
        items.put(name, value);
    }

    @Override
    public boolean getBooleanData(String name, boolean defaultValue) {
        Object value = items.get(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    @Override
    public String getStringData(String name, String defaultValue) {
        Object value = items.get(name);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public void addAll(IApplicationProcessData source) throws ApplicationProcessException {
        items.putAll(((ApplicationProcessData) source).items);
    }

    @Override
    public void add(IApplicationProcessData source, Map<String, String> mappings) throws ApplicationProcessException {
        Map<String, Object> sourceItems = ((ApplicationProcessData) source).items;
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {
            if (sourceItems.containsKey(mapping.getKey())) {
                items.put(mapping.getValue(), sourceItems.get(mapping.getKey()));
            }
        }
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
