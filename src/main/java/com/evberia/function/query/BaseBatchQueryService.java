package com.evberia.function.query;

import com.evberia.function.bo.RspBatchBO;
import com.evberia.function.bo.RspPageBO;

/**
 * 批量查询服务
 */
public interface BaseBatchQueryService<T, R> {

    /** 创建批量查询任务 */
    RspBatchBO createQueryTask(T t);

    /** 按查询批次号分页查询结果 */
    RspPageBO<R> queryInfoByPage(T t);

    /** 按查询批次号创建导出任务 */
    RspBatchBO createExportTask(T t);
}
