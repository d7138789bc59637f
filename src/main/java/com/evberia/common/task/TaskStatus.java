package com.evberia.common.task;

/**
 * 批量任务状态
 */
public enum TaskStatus {
    /** 执行中 */
    DOING,
    /** 全部明细已完成 */
    COMPLETED
}
