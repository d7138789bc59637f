package com.tydic.task.api;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public interface ExportTaskApi {

    void createExportTask(ExportQueryBO exportQueryBO, String springBeanName);

    PageInfo<Object> queryTaskSchedule(String queryBatchNo);
}
