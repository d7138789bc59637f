package com.tydic.task.api;

import java.sql.SQLException;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public interface QueryTaskApi<R, D> {

    String createQueryTask(QueryTaskBO<D> queryTaskBO);

    PageInfo<R> queryTaskSchedule(String queryBatchNo, Integer limit);

    PageInfo<R> queryInfoByPage(QueryTaskPageBO<R> queryTaskPageBO) throws SQLException;
}
