package com.lorvemex.core.servers;

/** Stand-in for the framework's PageInfo (default: offset 0, all rows). */
public class PageInfo implements IPageInfo {

    private int rowOffset;
    private int rowCount;

    public PageInfo() {
    }

    public PageInfo(int rowOffset, int rowCount) {
        this.rowOffset = rowOffset;
        this.rowCount = rowCount;
    }

    @Override
    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    @Override
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public int getRowOffset() {
        return rowOffset;
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }
}
