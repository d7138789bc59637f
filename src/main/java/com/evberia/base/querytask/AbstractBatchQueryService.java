/*
 * Runs batch queries for requests that carry no file, through a task center's query and export
 * APIs. createQueryTask calls getSubtreasuryList and then handleParam, both supplied by
 * subclasses, and sends both results to the task center. Subclasses must also name the result type
 * R as their third type argument for queryInfoByPage. Setters inject the query API, the export API
 * and an optional custom result handler; the two APIs must be set before use. The batch number
 * returned by createQueryTask is what the progress, paging and export calls later read as
 * queryBatchNo.
 */
package com.evberia.base.querytask;

import com.evberia.common.exception.ResourceException;
import com.evberia.function.bo.ReqPageBO;
import com.evberia.function.bo.RspBatchBO;
import com.evberia.function.bo.RspPageBO;
import com.evberia.function.query.BaseBatchQueryService;
import com.tydic.task.api.BatchQueryCustomResultHandelService;
import com.tydic.task.api.ExportQueryBO;
import com.tydic.task.api.ExportTaskApi;
import com.tydic.task.api.PageInfo;
import com.tydic.task.api.QueryTaskApi;
import com.tydic.task.api.QueryTaskBO;
import com.tydic.task.api.QueryTaskPageBO;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * 批量查询服务基类
 */
public abstract class AbstractBatchQueryService<T extends ReqPageBO, D, R> implements BaseBatchQueryService<T, R> {
    private static final Logger log = LoggerFactory.getLogger(AbstractBatchQueryService.class);

    /**
     * Typed with R and D so that created tasks and paged rows match this service's parameter and
     * result types.
     */
    private QueryTaskApi<R, D> queryTaskApi;

    private ExportTaskApi exportTaskApi;

    /**
     * Optional; passed into paging queries, and its Spring bean name into export tasks.
     */
    private BatchQueryCustomResultHandelService batchQueryCustomResultHandelService;

    public abstract List<Long> getSubtreasuryList(T t);

    public abstract D handleParam(T t);

    /**
     * 创建批量任务
     * @param t
     * @return
     */
    @Override
    public RspBatchBO createQueryTask(T t) {
        // Runs before handleParam; both results go into the task with session and service ids
        // only, and no region or staff data is sent.
        List<Long> subtreasuryList = getSubtreasuryList(t);
        D d = handleParam(t);
        QueryTaskBO<D> queryTaskBO = new QueryTaskBO.Builder(t.getSessionId(), t.getQserviceId(), d, subtreasuryList)
                .build();
        // The returned batch number is what callers later pass as queryBatchNo.
        String batchNo = queryTaskApi.createQueryTask(queryTaskBO);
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
        // The page info is copied onto the response by matching property names, so properties
        // RspPageBO lacks are dropped.
        PageInfo<R> pageInfo = queryTaskApi.queryTaskSchedule(pageBO.getQueryBatchNo(), pageBO.getLimit());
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
        // Index 2 selects the third type argument, R, the class each row is mapped to.
        Class<R> rType = getGenericType(2);
        QueryTaskPageBO<R> queryTaskPageBO = new QueryTaskPageBO.Builder(
                t.getQserviceId(), t.getQueryBatchNo(), rType)
                .setOffset(t.getOffset())
                .setLimit(t.getLimit())
                .setBatchQueryCustomResultHandelService(batchQueryCustomResultHandelService)
                .build();
        PageInfo<R> pageInfo = null;
        try {
            // Only SQLException is turned into ResourceException with code 7777; other exceptions
            // propagate unchanged.
            pageInfo = queryTaskApi.queryInfoByPage(queryTaskPageBO);
        } catch (SQLException e) {
            log.error("执行分页查询错误！请检查查询条件", e);
            throw new ResourceException("7777", "执行分页查询错误！请检查查询条件");

        }
        RspPageBO<R> rspPageBO = new RspPageBO<R>();
        BeanUtils.copyProperties(pageInfo, rspPageBO);
        // Rows are assigned directly after the copy, so the response always carries the page's row
        // list.
        rspPageBO.setRows(pageInfo.getRows());
        return rspPageBO;
    }


    @SuppressWarnings("unchecked")
    private Class<R> getGenericType(int index) {
        // Uses the direct superclass of the runtime class, so it works only when a concrete
        // subclass passes a concrete class as the third argument; for example, extends
        // AbstractBatchQueryService<A, B, C> gives C.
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
        String templateId = t.getTemplateId();

        RspBatchBO rspBO = new RspBatchBO();

        try {
            // 调用 任务中心的创建导出任务接口
            ExportQueryBO exportQueryBO = new ExportQueryBO.Builder(batchNo, serviceID
                    , t.getProvinceCode(), t.getStaffId(), t.getDepartId())
                    .setAreaCode(t.getCityCode())
                    .setCountyCode(t.getDistrictCode())
                    .build();

            exportQueryBO.setTemplateId(templateId);
            // Without a handler, a null bean name is passed to the export API.
            String springBeanName = batchQueryCustomResultHandelService == null ? null :
                    batchQueryCustomResultHandelService.getSpringBeanName();
            exportTaskApi.createExportTask(exportQueryBO, springBeanName);
        } catch (IllegalArgumentException e) {
            log.error("创建导出任务失败", e);
            rspBO.setBatchNo(batchNo);
            rspBO.setRespCode("8888");
            rspBO.setRespDesc(e.getMessage());
            return rspBO;
        }catch (Exception e) {
            log.error("创建导出任务失败", e);
            rspBO.setBatchNo(batchNo);
            rspBO.setRespCode("8888");
            rspBO.setRespDesc("创建导出任务失败");
            return rspBO;
        }

        // Success is reported as 0000 with the same query batch number.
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
        // Export progress is looked up by batch number alone, with no limit.
        PageInfo<Object> pageInfo = exportTaskApi.queryTaskSchedule(pageBO.getQueryBatchNo());
        BeanUtils.copyProperties(pageInfo, rspPageBO);
        return rspPageBO;
    }

    /**
     * @param queryTaskApi the queryTaskApi to set
     */
    public void setQueryTaskApi(QueryTaskApi<R, D> queryTaskApi) {
        this.queryTaskApi = queryTaskApi;
    }

    /**
     * @param exportTaskApi the exportTaskApi to set
     */
    public void setExportTaskApi(ExportTaskApi exportTaskApi) {
        this.exportTaskApi = exportTaskApi;
    }

    /**
     * @param batchQueryCustomResultHandelService the batchQueryCustomResultHandelService to set
     */
    public void setBatchQueryCustomResultHandelService(BatchQueryCustomResultHandelService batchQueryCustomResultHandelService) {
        this.batchQueryCustomResultHandelService = batchQueryCustomResultHandelService;
    }
}
