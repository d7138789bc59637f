package com.tydic.task.api.filequery.export;

import com.tydic.task.api.ExportQueryBO;
import com.tydic.task.api.PageInfo;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public interface ExportFileQueryTaskService {

    void createExportTask(ExportQueryBO exportQueryBO, String springBeanName);

    PageInfo<Object> queryTaskSchedule(String queryBatchNo);
}
