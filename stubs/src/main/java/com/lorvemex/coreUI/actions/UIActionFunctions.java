package com.lorvemex.coreUI.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.coreUI.processes.UIProcessException;

/**
 * Stand-in for the framework's action helpers: required items fail with UIProcessException
 * "MissingData" when absent or null; optional items give null or the default.
 */
public final class UIActionFunctions {

    private UIActionFunctions() {
    }

    public static Object getRequiredDataItem(IApplicationProcessData data, IApplicationProcessDataType type)
            throws ApplicationProcessException {
        return getRequiredDataItem(data, type.getName());
    }

    public static Object getRequiredDataItem(IApplicationProcessData data, String name) throws ApplicationProcessException {
        if (!data.containsNotNullData(name)) {
            throw new UIProcessException("MissingData", "Missing data item " + name);
        }
        return data.getData(name);
    }

    public static Object getOptionalDataItem(IApplicationProcessData data, IApplicationProcessDataType type)
            throws ApplicationProcessException {
        return getOptionalDataItem(data, type.getName());
    }

    public static Object getOptionalDataItem(IApplicationProcessData data, IApplicationProcessDataType type,
            Object defaultValue) throws ApplicationProcessException {
        Object value = getOptionalDataItem(data, type.getName());
        return value == null ? defaultValue : value;
    }

    public static Object getOptionalDataItem(IApplicationProcessData data, String name) throws ApplicationProcessException {
        return data.containsNotNullData(name) ? data.getData(name) : null;
    }
}
