package com.evberia.common.task;

/**
 * 批量任务服务
 */
public interface BatchTaskService<R, F, L, B> {

    /**
     * 执行单条任务明细的业务，作为事务消息的本地事务调用（方法名 invokeBusiTask）
     */
    void invokeBusiTask(TaskDetailJsonBO<B> taskDetail);
}
