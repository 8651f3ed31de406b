package com.lorvemex.core.application.process;

import java.util.Map;

/**
 * Stand-in for the framework's process data: named data items (by item name). A null value counts as
 * present for containsData; reading an absent item throws NoApplicationDataElementException.
 */
public interface IApplicationProcessData {

    boolean containsData(IApplicationProcessDataType type);

    boolean containsNotNullData(IApplicationProcessDataType type);

    boolean containsNotNullData(String name);

    Object getData(IApplicationProcessDataType type) throws ApplicationProcessException;

    Object getData(String name) throws ApplicationProcessException;

    void setData(IApplicationProcessDataType type, Object value) throws ApplicationProcessException;

    void setData(String name, Object value) throws ApplicationProcessException;

    boolean getBooleanData(String name, boolean defaultValue);

    String getStringData(String name, String defaultValue);

    /** Copies every item of the source. */
    void addAll(IApplicationProcessData source) throws ApplicationProcessException;

    /** Copies the source items named as keys of mappings, each under the name it maps to. */
    void add(IApplicationProcessData source, Map<String, String> mappings) throws ApplicationProcessException;
}
