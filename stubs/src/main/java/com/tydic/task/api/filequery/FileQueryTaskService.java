package com.tydic.task.api.filequery;

import com.tydic.task.api.PageInfo;
import com.tydic.task.api.QueryTaskPageBO;
import com.tydic.task.api.filequery.bo.FileQueryTaskBO;

import java.sql.SQLException;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public interface FileQueryTaskService<R, D> {

    String createQueryTask(FileQueryTaskBO<D> fileQueryTaskBO);

    PageInfo<R> queryTaskSchedule(String queryBatchNo, Integer limit);

    PageInfo<R> queryInfoByPage(QueryTaskPageBO<R> queryTaskPageBO) throws SQLException;
}
