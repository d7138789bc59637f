/*
 * Adds to the base response a total count, the page's offset and limit, and its rows of element
 * type R.
 */
package com.evberia.function.bo;

import java.util.List;

/**
 * 分页应答，属性名与任务中心的PageInfo一致
 */
public class RspPageBO<R> extends RspInfoBO {

    private static final long serialVersionUID = 1L;

    /** 总记录数 */
    private long total;
    /** 起始记录 */
    private Integer offset;
    /** 每页记录数 */
    private Integer limit;
    /** 当前页数据 */
    private List<R> rows;

    /**
     * The total is a primitive long, so an unset total reads as 0, whereas an unset offset or
     * limit reads as null.
     */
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
