package com.lorvemex.core.servers;

/** Stand-in for the framework's page of a list: rows from an offset; a count of 0 means all. */
public interface IPageInfo {

    void setRowOffset(int rowOffset);

    void setRowCount(int rowCount);

    int getRowOffset();

    int getRowCount();
}
