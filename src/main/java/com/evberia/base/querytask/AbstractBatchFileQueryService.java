/*
 * Runs batch queries whose input is an uploaded file, handing the work to a task center and
 * turning its answers into response objects. A subclass supplies handleParam to turn the request
 * into the task parameter D. It must also name the result type R as its third type argument, which
 * queryInfoByPage reads by reflection. Setters inject the file query task service, the export
 * service and an optional custom result handler; the two services must be set before any call.
 * createQueryTask returns a batch number, which the progress, paging and export methods later read
 * from the request as queryBatchNo.
 */
package com.evberia.base.querytask;

import com.evberia.common.exception.ResourceException;
import com.evberia.function.bo.ReqFileBO;
import com.evberia.function.bo.ReqPageBO;
import com.evberia.function.bo.RspBatchBO;
import com.evberia.function.bo.RspPageBO;
import com.evberia.function.query.BaseBatchQueryService;
import com.tydic.task.api.BatchQueryCustomResultHandelService;
import com.tydic.task.api.ExportQueryBO;
import com.tydic.task.api.PageInfo;
import com.tydic.task.api.QueryTaskPageBO;
import com.tydic.task.api.filequery.FileQueryTaskService;
import com.tydic.task.api.filequery.bo.FileDaoParamBO;
import com.tydic.task.api.filequery.bo.FileQueryTaskBO;
import com.tydic.task.api.filequery.export.ExportFileQueryTaskService;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * 基于上传文件的批量查询服务基类
 */
public abstract class AbstractBatchFileQueryService<T extends ReqFileBO,
        D extends FileDaoParamBO, R> implements BaseBatchQueryService<T, R> {
    private static final Logger log = LoggerFactory.getLogger(AbstractBatchFileQueryService.class);

    /**
     * Typed with R and D so that created tasks and paged rows use this service's parameter and
     * result types.
     */
    private FileQueryTaskService<R,D> fileQueryTaskService;

    private ExportFileQueryTaskService exportFileQueryTaskService;

    /**
     * 用于业务逻辑处理的 数据准备 最终通过该方法 获取 批量任务中的参数DaoParamBO
     * @param t
     * @return
     */
    public abstract D handleParam(T t);

    /**
     * 创建批量任务
     * @param t
     * @return
     */
    @Override
    public RspBatchBO createQueryTask(T t) {
        // A blank or missing file path is rejected with code 7777 before handleParam runs, so
        // subclasses can rely on the path being present.
        if(StringUtils.isBlank(t.getFilePath())){
            throw new ResourceException("7777", "未上传文件！请先上传文件！");
        }
        // Its result goes into the task along with session, service, file path, province and staff
        // ids; the builder then receives city code as area code and district code as county code.
        D d = handleParam(t);
        // 调用 任务中心的创建任务 接口
        FileQueryTaskBO<D> queryTaskBO = new FileQueryTaskBO.Builder(t.getSessionId(), t.getQserviceId(),
                t.getFilePath(), d, t.getProvinceCode(), t.getStaffId())
                .setAreaCode(t.getCityCode())
                .setCountyCode(t.getDistrictCode())
                .setUserFileName(t.getUserFileName())
                .build();
        if(log.isDebugEnabled()){
            log.debug("封装后入参：{}", queryTaskBO);
        }
        // This batch number is what callers pass back as queryBatchNo for progress, paging and
        // export.
        String batchNo = fileQueryTaskService.createQueryTask(queryTaskBO);

        if(log.isDebugEnabled()){
            log.debug("batchNo：{}", batchNo);
        }
        RspBatchBO rspBO = new RspBatchBO();
        rspBO.setBatchNo(batchNo);

        return rspBO;
    }

    /**
     * 查询任务执行进度
     * @param pageBO
     * @return
     */
    public RspPageBO<R> queryTaskSchedule(ReqPageBO pageBO){
        RspPageBO<R> rspPageBO = new RspPageBO<R>();
        // Only batch number and limit are sent; the page info is copied onto the response by
        // matching property names, so properties RspPageBO lacks are dropped.
        PageInfo<R> pageInfo = fileQueryTaskService.queryTaskSchedule(pageBO.getQueryBatchNo(), pageBO.getLimit());
        BeanUtils.copyProperties(pageInfo, rspPageBO);
        return rspPageBO;
    }


    /**
     * 根据查询批次号查询任务结果
     * @param t
     * @return
     */
    @SuppressWarnings("unchecked")
    @Override
    public RspPageBO<R> queryInfoByPage(T t){
        // Index 2 selects the third type argument, R, which tells the task center what class each
        // row should be.
        Class<R> rType = getGenericType(2);
        QueryTaskPageBO<R> queryTaskPageBO = new QueryTaskPageBO.Builder(
                t.getQserviceId(), t.getQueryBatchNo(), rType)
                .setOffset(t.getOffset())
                .setLimit(t.getLimit())
                .setBatchQueryCustomResultHandelService(batchQueryCustomResultHandelService)
                .build();
        PageInfo<R> pageInfo = null;
        try {
            // SQLException is logged and rethrown as ResourceException with code 7777; other
            // exceptions pass through unchanged.
            pageInfo = fileQueryTaskService.queryInfoByPage(queryTaskPageBO);
        } catch (SQLException e) {
            log.error("执行分页查询错误！请检查查询条件", e);
            throw new ResourceException("7777", "执行分页查询错误！请检查查询条件");
        }
        RspPageBO<R> rspPageBO = new RspPageBO<R>();
        BeanUtils.copyProperties(pageInfo, rspPageBO);
        // Rows are assigned directly after the property copy, so the response always carries the
        // page's row list.
        rspPageBO.setRows(pageInfo.getRows());
        return rspPageBO;
    }


    @SuppressWarnings("unchecked")
    private Class<R> getGenericType(int index) {
        // Reads the type arguments of the runtime class's direct superclass. For example, class X
        // extends AbstractBatchFileQueryService<A, B, C> gives C for index 2. An intermediate
        // generic subclass or a type variable in that position makes the cast fail.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[index];
        return (Class<R>) type;
    }


    /**
     * 根据查询批次号 queryBatchNo 创建导出任务
     *
     * @param t 查询条件
     * @return 返回导出任务的结果信息
     */
    @Override
    public RspBatchBO createExportTask(T t){
        String batchNo = t.getQueryBatchNo();
        String serviceID = t.getQserviceId();

        RspBatchBO rspBO = new RspBatchBO();
        String templateId = t.getTemplateId();
        try {
            // 调用 任务中心的创建导出任务接口
            ExportQueryBO exportQueryBO = new ExportQueryBO.Builder(batchNo, serviceID
                    , t.getProvinceCode(), t.getStaffId(), t.getDepartId())
                    .setAreaCode(t.getCityCode())
                    .setCountyCode(t.getDistrictCode())
                    .build();
            exportQueryBO.setTemplateId(templateId);
            // The handler is optional; without it a null bean name is passed to the export
            // service.
            String springBeanName = batchQueryCustomResultHandelService == null ? null :
                    batchQueryCustomResultHandelService.getSpringBeanName();

            exportFileQueryTaskService.createExportTask(exportQueryBO, springBeanName);
        } catch (Exception e) {
            log.error("创建导出任务失败", e);
            rspBO.setBatchNo(batchNo);
            rspBO.setRespCode("8888");
            rspBO.setRespDesc("创建导出任务失败");
            return rspBO;
        }

        rspBO.setBatchNo(batchNo);
        rspBO.setRespCode("0000");
        return rspBO;

    }

    /**
     * 查询导出任务执行进度
     * @param pageBO
     * @return
     */
    public RspPageBO<Object> queryExportTaskSchedule(ReqPageBO pageBO) {
        RspPageBO<Object> rspPageBO = new RspPageBO<Object>();
        // Export progress is looked up by batch number alone, with no limit, unlike
        // queryTaskSchedule.
        PageInfo<Object> pageInfo = exportFileQueryTaskService.queryTaskSchedule(pageBO.getQueryBatchNo());
        BeanUtils.copyProperties(pageInfo, rspPageBO);
        return rspPageBO;
    }

    /**
     * Optional; when set, it is passed into paging queries, and its Spring bean name is passed to
     * export tasks.
     */
    private BatchQueryCustomResultHandelService batchQueryCustomResultHandelService;

    /**
     * @param fileQueryTaskService the fileQueryTaskService to set
     */
    public void setFileQueryTaskService(FileQueryTaskService<R, D> fileQueryTaskService) {
        this.fileQueryTaskService = fileQueryTaskService;
    }

    /**
     * @param exportFileQueryTaskService the exportFileQueryTaskService to set
     */
    public void setExportFileQueryTaskService(ExportFileQueryTaskService exportFileQueryTaskService) {
        this.exportFileQueryTaskService = exportFileQueryTaskService;
    }

    /**
     * @param batchQueryCustomResultHandelService the
     * batchQueryCustomResultHandelService to set
     */
    public void setBatchQueryCustomResultHandelService(BatchQueryCustomResultHandelService batchQueryCustomResultHandelService) {
        this.batchQueryCustomResultHandelService = batchQueryCustomResultHandelService;
    }
}
