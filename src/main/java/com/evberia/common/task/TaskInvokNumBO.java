/*
 * Serializable pair of success and failure counts for work done in batches. Both start at 0 and
 * change only through the setters.
 */
package com.evberia.common.task;

import java.io.Serializable;

/**
 * 按批执行业务的成功、失败数
 */
public class TaskInvokNumBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成功数 */
    private int countSuccess;
    /** 失败数 */
    private int countFailed;

    public int getCountSuccess() {
        return countSuccess;
    }

    public void setCountSuccess(int countSuccess) {
        this.countSuccess = countSuccess;
    }

    public int getCountFailed() {
        return countFailed;
    }

    public void setCountFailed(int countFailed) {
        this.countFailed = countFailed;
    }
}
