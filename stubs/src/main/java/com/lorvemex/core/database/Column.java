package com.lorvemex.core.database;

import com.lorvemex.core.database.dataTypes.DataType;

/** Stand-in for the framework's Column: a column to add to a table. */
public class Column implements IColumn {

    private final String name;
    private final DataType dataType;
    private final int length;
    private final boolean nullable;

    public Column(String name, DataType dataType, int length, boolean nullable) {
        this.name = name;
        this.dataType = dataType;
        this.length = length;
        this.nullable = nullable;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }
}
