/*
 * Statuses of a batch task detail, each paired with the string code stored in detail objects, from
 * "0" for unexecuted to "3" for failed.
 */
package com.evberia.common.task;

/**
 * 批量任务明细状态
 */
public enum TaskDetailStatus {
    /** 未执行 */
    UNEXECUTED("0"),
    /** 执行中 */
    DOING("1"),
    /** 成功 */
    SUCCESS("2"),
    /** 失败 */
    FAIL("3");

    private final String status;

    TaskDetailStatus(String status) {
        this.status = status;
    }

    /**
     * @return 明细BO中保存的状态值
     */
    public static String getStatus(TaskDetailStatus detailStatus) {
        // A static accessor; passing null throws NullPointerException.
        return detailStatus.status;
    }
}
