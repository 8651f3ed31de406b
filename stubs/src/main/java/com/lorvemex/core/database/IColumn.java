package com.lorvemex.core.database;

import com.lorvemex.core.database.dataTypes.DataType;

/** Stand-in for the framework's column description: name, type, length (0 = none) and nullability. */
public interface IColumn {

    String getName();

    DataType getDataType();

    int getLength();

    boolean isNullable();
}
