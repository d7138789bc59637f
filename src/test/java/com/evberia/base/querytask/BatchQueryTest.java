/*
 * Tests the abstract batch-query services against a single TaskCentre object that implements all
 * four task interfaces. TaskCentre records each argument it receives in a field and answers with
 * fixed batch numbers, totals and rows. Subclasses supply only the subtreasury list and the DAO
 * parameter. The tests check that the base classes copy request fields into the task objects, pass
 * results through, and turn failures into response codes or a ResourceException. request() gives
 * every field a distinct value, so each copied field can be traced to its source.
 */
package com.evberia.base.querytask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.evberia.common.exception.ResourceException;
import com.evberia.function.bo.ReqFileBO;
import com.evberia.function.bo.ReqPageBO;
import com.evberia.function.bo.RspBatchBO;
import com.evberia.function.bo.RspPageBO;
import com.tydic.task.api.BatchQueryCustomResultHandelService;
import com.tydic.task.api.ExportQueryBO;
import com.tydic.task.api.ExportTaskApi;
import com.tydic.task.api.PageInfo;
import com.tydic.task.api.QueryTaskApi;
import com.tydic.task.api.QueryTaskBO;
import com.tydic.task.api.QueryTaskPageBO;
import com.tydic.task.api.filequery.FileQueryTaskService;
import com.tydic.task.api.filequery.bo.FileDaoParamBO;
import com.tydic.task.api.filequery.bo.FileQueryTaskBO;
import com.tydic.task.api.filequery.export.ExportFileQueryTaskService;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BatchQueryTest {

    /** The task centre as a test hands it in: records what it is asked, answers from its fields. */
    static class TaskCentre implements QueryTaskApi<String, String>, ExportTaskApi,
            FileQueryTaskService<String, FileDaoParamBO>, ExportFileQueryTaskService {
        /**
         * exportRefusal and sqlFails are set by tests to force failures; the other fields are
         * filled by the calls and read by assertions afterwards.
         */
        QueryTaskBO<String> queryTask;
        FileQueryTaskBO<FileDaoParamBO> fileQueryTask;
        QueryTaskPageBO<String> pageAsked;
        ExportQueryBO exportAsked;
        String exportBean;
        RuntimeException exportRefusal;
        boolean sqlFails;

        public String createQueryTask(QueryTaskBO<String> bo) {
            queryTask = bo;
            return "B100";
        }

        public String createQueryTask(FileQueryTaskBO<FileDaoParamBO> bo) {
            fileQueryTask = bo;
            return "F200";
        }

        public PageInfo<String> queryTaskSchedule(String queryBatchNo, Integer limit) {
            // The total is the batch number's length, so "B100" yields 4, which the schedule
            // assertions rely on.
            return page(queryBatchNo.length(), limit, null);
        }

        public PageInfo<String> queryInfoByPage(QueryTaskPageBO<String> bo) throws SQLException {
            if (sqlFails) {
                throw new SQLException("bad condition");
            }
            pageAsked = bo;
            // Total 12 with two rows, whatever the offset, so the test can tell these values came
            // from here; the limit is echoed from the request.
            return page(12, bo.getLimit(), Arrays.asList("row1", "row2"));
        }

        public void createExportTask(ExportQueryBO bo, String springBeanName) {
            // Arguments are recorded before any throw, so assertions still see what was asked when
            // the export is refused.
            exportAsked = bo;
            exportBean = springBeanName;
            if (exportRefusal != null) {
                throw exportRefusal;
            }
        }

        public PageInfo<Object> queryTaskSchedule(String queryBatchNo) {
            // Fixed total 7 tells the export schedule answer apart from the query schedule's 4.
            return page(7, 3, null);
        }

        static <R> PageInfo<R> page(long total, Integer limit, List<R> rows) {
            // Offset is always 0; rows may be null when only totals matter.
            PageInfo<R> page = new PageInfo<R>();
            page.setTotal(total);
            page.setOffset(0);
            page.setLimit(limit);
            page.setRows(rows);
            return page;
        }
    }

    static class CardQuery extends AbstractBatchQueryService<ReqPageBO, String, String> {
        /**
         * Only these two hooks are supplied; every other step comes from
         * AbstractBatchQueryService.
         */
        public List<Long> getSubtreasuryList(ReqPageBO req) {
            return Arrays.asList(1L, 2L);
        }

        public String handleParam(ReqPageBO req) {
            // The returned string becomes the task's DAO parameter, e.g. "province=11" for
            // province code 11.
            return "province=" + req.getProvinceCode();
        }
    }

    static class CardFileQuery extends AbstractBatchFileQueryService<ReqFileBO, FileDaoParamBO, String> {
        /**
         * Kept as one instance so the test can check by identity that the object handleParam
         * returns is the one handed to the task service.
         */
        final FileDaoParamBO param = new FileDaoParamBO();

        public FileDaoParamBO handleParam(ReqFileBO req) {
            return param;
        }
    }

    /**
     * Generic so the same setup fills ReqPageBO and ReqFileBO; distinct values per field make a
     * wrongly copied field show up.
     */
    private static <T extends ReqPageBO> T request(T req) {
        req.setSessionId("S1");
        req.setQserviceId("Q1");
        req.setQueryBatchNo("B100");
        req.setOffset(10);
        req.setLimit(5);
        req.setTemplateId("TPL");
        req.setProvinceCode("11");
        req.setCityCode("110");
        req.setDistrictCode("1101");
        req.setStaffId("staff");
        req.setDepartId("dept");
        return req;
    }

    private static BatchQueryCustomResultHandelService handler() {
        // The handler's one method returns the bean name that createExportTask passes on to the
        // export service.
        return () -> "cardExportHandler";
    }

    @Test
    public void batchQuery() {
        TaskCentre centre = new TaskCentre();
        CardQuery query = new CardQuery();
        query.setQueryTaskApi(centre);
        query.setExportTaskApi(centre);
        BatchQueryCustomResultHandelService handler = handler();
        query.setBatchQueryCustomResultHandelService(handler);
        ReqPageBO req = request(new ReqPageBO());

        assertEquals("B100", query.createQueryTask(req).getBatchNo());
        assertEquals("S1", centre.queryTask.getSessionId());
        assertEquals("Q1", centre.queryTask.getQserviceId());
        assertEquals("province=11", centre.queryTask.getDaoParam());
        assertEquals(Arrays.asList(1L, 2L), centre.queryTask.getSubtreasuryList());

        RspPageBO<String> schedule = query.queryTaskSchedule(req);
        // 4 is the length of "B100" as computed by queryTaskSchedule; the limit 5 passes through
        // from the request.
        assertEquals(4, schedule.getTotal());
        assertEquals(Integer.valueOf(5), schedule.getLimit());

        RspPageBO<String> page = query.queryInfoByPage(req);
        assertEquals(Arrays.asList("row1", "row2"), page.getRows());
        assertEquals(12, page.getTotal());
        assertSame(String.class, centre.pageAsked.getResultType());
        assertEquals("B100", centre.pageAsked.getQueryBatchNo());
        assertEquals(Integer.valueOf(10), centre.pageAsked.getOffset());
        // Same instance, so the handler reaches the page query untouched.
        assertSame(handler, centre.pageAsked.getBatchQueryCustomResultHandelService());

        RspBatchBO export = query.createExportTask(req);
        assertEquals("0000", export.getRespCode());
        assertEquals("B100", export.getBatchNo());
        assertEquals("TPL", centre.exportAsked.getTemplateId());
        // City and district codes go out as area and county codes.
        assertEquals("110", centre.exportAsked.getAreaCode());
        assertEquals("1101", centre.exportAsked.getCountyCode());
        assertEquals("dept", centre.exportAsked.getDepartId());
        assertEquals("cardExportHandler", centre.exportBean);
        // 7 is the fixed total of the one-argument queryTaskSchedule, so the export schedule goes
        // to the export service.
        assertEquals(7, query.queryExportTaskSchedule(req).getTotal());
    }

    @Test
    public void batchQueryFailures() {
        TaskCentre centre = new TaskCentre();
        CardQuery query = new CardQuery();
        query.setQueryTaskApi(centre);
        query.setExportTaskApi(centre);
        ReqPageBO req = request(new ReqPageBO());

        centre.exportRefusal = new IllegalArgumentException("no such template");
        // An IllegalArgumentException comes back as code 8888 with its own message as the
        // description.
        RspBatchBO refused = query.createExportTask(req);
        assertEquals("8888", refused.getRespCode());
        assertEquals("no such template", refused.getRespDesc());
        // No handler is set in this test, and no bean name reaches the service.
        assertEquals(null, centre.exportBean);
        centre.exportRefusal = new IllegalStateException("down");
        // Other runtime exceptions get a fixed description instead of their own message.
        assertEquals("创建导出任务失败", query.createExportTask(req).getRespDesc());

        // The checked SQLException from the page query surfaces as a ResourceException with code
        // 7777.
        centre.sqlFails = true;
        try {
            query.queryInfoByPage(req);
            fail("a failing page query is refused");
        } catch (ResourceException e) {
            assertEquals("7777", e.getMsgCode());
        }
    }

    @Test
    public void batchFileQuery() {
        TaskCentre centre = new TaskCentre();
        CardFileQuery query = new CardFileQuery();
        query.setFileQueryTaskService(centre);
        query.setExportFileQueryTaskService(centre);
        ReqFileBO req = request(new ReqFileBO());
        try {
            // A request with no file path or name is refused with code 7777.
            query.createQueryTask(req);
            fail("a request without a file is refused");
        } catch (ResourceException e) {
            assertEquals("7777", e.getMsgCode());
        }
        req.setFilePath("/upload/numbers.txt");
        req.setUserFileName("numbers.txt");
        assertEquals("F200", query.createQueryTask(req).getBatchNo());
        assertEquals("/upload/numbers.txt", centre.fileQueryTask.getFilePath());
        assertEquals("numbers.txt", centre.fileQueryTask.getUserFileName());
        // As for export, area and county codes come from city and district codes, and the staff id
        // is copied as is.
        assertEquals("110", centre.fileQueryTask.getAreaCode());
        assertEquals("1101", centre.fileQueryTask.getCountyCode());
        assertEquals("staff", centre.fileQueryTask.getStaffId());
        assertSame(query.param, centre.fileQueryTask.getDaoParam());

        // The page query goes to the same centre, so rows and result type match the plain query's.
        assertEquals(Arrays.asList("row1", "row2"), query.queryInfoByPage(req).getRows());
        assertSame(String.class, centre.pageAsked.getResultType());
        // Again 4, the length of "B100".
        assertEquals(4, query.queryTaskSchedule(req).getTotal());
        assertEquals("0000", query.createExportTask(req).getRespCode());
        centre.exportRefusal = new IllegalStateException("down");
        // The export failure here, an IllegalStateException, yields code 8888 as in the plain
        // query.
        assertEquals("8888", query.createExportTask(req).getRespCode());
        assertEquals(7, query.queryExportTaskSchedule(req).getTotal());
    }
}
