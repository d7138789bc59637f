package com.tydic.task.api;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public class PageInfo<R> implements Serializable {

    private static final long serialVersionUID = 1L;

    private long total;
    private Integer offset;
    private Integer limit;
    private List<R> rows;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public List<R> getRows() {
        return rows;
    }

    public void setRows(List<R> rows) {
        this.rows = rows;
    }
}
