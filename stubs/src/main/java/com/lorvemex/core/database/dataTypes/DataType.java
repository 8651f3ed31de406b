package com.lorvemex.core.database.dataTypes;

/**
 * Stand-in for the framework's column data types: each names how a value is bound, read back and
 * declared (see the query translator).
 */
public enum DataType {
    STRING, INTEGER, LONG, DATE, BLOB
}
