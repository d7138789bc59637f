/*
 * Drives BatchTaskScheduer through its message-driven life cycle with CardBatch. Its hooks record
 * events as strings, hand back prepared counts and put batch numbers on a receipt queue. The first
 * test sends createdetail, batchProcessing and no_result messages and waits on that queue before
 * checking events and cached counts. The second runs ThreadTraversalTask on the test thread to see
 * how it treats ResourceException codes T001 and others. The third uploads a file over FTP and
 * checks that analyFile keeps only matching lines and leaves no download behind.
 */
package com.evberia.base.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberia.base.file.FileProcessing;
import com.evberia.base.file.FtpTestServer;
import com.evberia.base.mq.MapCacheService;
import com.evberia.base.mq.MqProducer;
import com.evberia.base.mq.MqTestContext;
import com.evberia.common.bo.MqSubScribeSingleBO;
import com.evberia.common.exception.ResourceException;
import com.evberia.common.task.TaskDetailJsonBO;
import com.evberia.common.task.TaskInvokNumBO;
import com.evberia.common.task.TaskJsonBO;
import com.evberia.common.task.TaskStatus;
import com.evberia.common.task.TaskStatusInfoBO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class BatchTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A batch task as an application writes one: details are cards; "rex" and "npe" cards fail. */
    public static class CardBatch extends BatchTaskScheduer<String, String, String, String> {
        /**
         * Synchronized because hooks run on pool and consumer threads while the test reads the
         * list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * A blocking queue lets the test poll with a timeout until receiptTask runs.
         */
        final BlockingQueue<Long> receipts = new LinkedBlockingQueue<Long>();
        /**
         * Counts handed out one per batchProcessing message, in order; remove(0) on an empty list
         * throws.
         */
        final List<TaskInvokNumBO> batchCounts = new ArrayList<TaskInvokNumBO>();
        final List<String> cards = new ArrayList<String>();
        /**
         * Incremented only inside the synchronized updateBatchCompletedNum.
         */
        int results;

        @Override
        public MqSubScribeSingleBO subscribe() {
            MqSubScribeSingleBO bo = new MqSubScribeSingleBO();
            bo.setConsumerId("BATCH_CID");
            bo.setTopic("BATCH_TOPIC");
            bo.setTag("*");
            return bo;
        }

        /**
         * One detail per card, with the card's index as detail id, so updateTaskDetailStatus can
         * look the card up by id.
         */
        List<TaskDetailJsonBO<String>> details(Long batchNo) {
            List<TaskDetailJsonBO<String>> details = new ArrayList<TaskDetailJsonBO<String>>();
            for (int i = 0; i < cards.size(); i++) {
                TaskDetailJsonBO<String> detail = new TaskDetailJsonBO<String>();
                detail.setBatchNo(batchNo);
                detail.setTaskDetailId((long) i);
                detail.setBusiData(cards.get(i));
                details.add(detail);
            }
            return details;
        }

        @Override
        protected void createDetail(Long batchNo) {
            events.add("created " + batchNo);
            // Hands the batch on by a loopdetail message on the scheduler's own topic rather than
            // calling traversal directly.
            MqProducer.sendMsg(getTopic(), "loopdetail", batchNo);
        }

        @Override
        protected void traversalTask(Long batchNo) {
            ThreadTraversalTask<String> task = new ThreadTraversalTask<String>();
            task.setList(details(batchNo));
            task.setService(this);
            task.setMethodName("updateTaskDetailStatus");
            task.setTopic(getTopic());
            task.setTag("busi");
            // Count of one: the task counts it down once when finished, and the wait below is
            // bounded to ten seconds.
            task.setLatch(new CountDownLatch(1));
            getThreadPoolTaskExecutor().execute(task);
            try {
                task.getLatch().await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void invokeBusiTask(TaskDetailJsonBO<String> taskDetail) {
            // "rex" fails with business code B002 and "npe" with an unchecked exception; the first
            // test expects status 3 with B002 and with 8888 respectively.
            if ("rex".equals(taskDetail.getBusiData())) {
                throw new ResourceException("B002", "card refused");
            }
            if ("npe".equals(taskDetail.getBusiData())) {
                throw new NullPointerException();
            }
            events.add("busi " + taskDetail.getBusiData());
        }

        @Override
        public void updateTaskDetailStatus(TaskStatusInfoBO<String> ts) {
            String card = cards.get(ts.getTaskDetailId().intValue());
            // A card starting with T throws with the card itself as the code, so the test controls
            // which code the traversal sees.
            if (card.startsWith("T")) {
                throw new ResourceException(card, "batch stopped");
            }
            events.add("detail " + ts.getTaskDetailId() + " " + ts.getOldStatus() + "->" + ts.getDetailStatus());
        }

        @Override
        public synchronized TaskStatus updateBatchCompletedNum(TaskStatusInfoBO<String> ts) {
            events.add("result " + ts.getTaskDetailId() + " " + ts.getDetailStatus() + " " + ts.getRespCode());
            // Returns COMPLETED only for the result that brings the count to the number of cards:
            // with 3 cards the third call completes, the first two return DOING.
            return ++results == cards.size() ? TaskStatus.COMPLETED : TaskStatus.DOING;
        }

        @Override
        public TaskStatus updateBatchCompletedNum(Long batchNo) {
            return TaskStatus.COMPLETED;
        }

        @Override
        public void updateBatchTaskCompleted(Long batchNo) {
            events.add("completed " + batchNo);
        }

        @Override
        public TaskInvokNumBO invokeBusiTaskByBatch(TaskJsonBO<String, String, String, String> jsonBO) {
            // Each call consumes the next prepared counts.
            return batchCounts.remove(0);
        }

        @Override
        protected void receiptTask(Long batchNo) {
            receipts.add(batchNo);
        }

        @Override
        public TaskJsonBO<String, String, String, String> getTaskJsonBO(Long batchNo) {
            return null;
        }

        @Override
        public void createTaskDetail(List<TaskDetailJsonBO<String>> detailList) {
        }

        @Override
        public void createDetailByCondition(TaskJsonBO<String, String, String, String> taskJsonBO) {
        }

        @Override
        public void createDetailByFile(TaskJsonBO<String, String, String, String> taskJsonBO) {
        }

        @Override
        public void createDetailCollection(TaskJsonBO<String, String, String, String> taskJsonBO) {
        }

        List<String> analyse(String fileName) {
            // Only lines of eleven digits count; the two names match those given at upload below.
            return analyFile(fileName, "\\d{11}", "card", "biz");
        }
    }

    private static GenericApplicationContext start(CardBatch batch, MapCacheService cache) {
        Properties props = new Properties();
        props.setProperty("ons.native", "true");
        props.setProperty("BATCH_PID", "PID_BATCH");
        props.setProperty("BATCH_TOPIC", "T_BATCH");
        return MqTestContext.start(props, cache, batch, new ThreadPoolTaskExecutor());
    }

    private static TaskInvokNumBO counts(int success, int failed) {
        TaskInvokNumBO bo = new TaskInvokNumBO();
        bo.setCountSuccess(success);
        bo.setCountFailed(failed);
        return bo;
    }

    @Test
    public void batchRunsToItsReceipt() throws Exception {
        CardBatch batch = new CardBatch();
        batch.cards.addAll(Arrays.asList("ok", "rex", "npe"));
        MapCacheService cache = new MapCacheService();
        GenericApplicationContext context = start(batch, cache);

        MqProducer.sendMsg("BATCH_TOPIC", "createdetail", 7L);
        // Blocks until the receipt for batch 7 arrives, so the snapshot taken next holds that
        // batch's events.
        assertEquals(Long.valueOf(7L), batch.receipts.poll(30, TimeUnit.SECONDS));
        List<String> events = new ArrayList<String>(batch.events);
        assertEquals("created 7", events.get(0));
        // containsAll rather than order, because details run on pool threads; each detail goes
        // from 0 to 1 first, then ok ends as 2 with 0000, rex as 3 with B002 and npe as 3 with
        // 8888.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("detail 0 0->1", "detail 1 0->1", "detail 2 0->1",
                "busi ok", "result 0 2 0000", "result 1 3 B002", "result 2 3 8888")));
        // Completion is recorded last, after all three results.
        assertEquals("completed 7", events.get(events.size() - 1));

        // by batch: counts add up in the cache, and the receipt goes out when the whole amount is done
        TaskJsonBO<String, String, String, String> jsonBO = new TaskJsonBO<String, String, String, String>();
        jsonBO.setBatchNo(8L);
        jsonBO.setAmount(5);
        // Counts 2/1 and 1/1 add up to 3 successes and 2 failures, 5 in all, equal to the amount,
        // so the receipt for batch 8 follows the second message.
        batch.batchCounts.addAll(Arrays.asList(counts(2, 1), counts(1, 1)));
        MqProducer.sendMsg("BATCH_TOPIC", "batchProcessing", jsonBO);
        MqProducer.sendMsg("BATCH_TOPIC", "batchProcessing", jsonBO);
        assertEquals(Long.valueOf(8L), batch.receipts.poll(30, TimeUnit.SECONDS));
        // Keys end in the batch number: 3 is 2+1, 2 is 1+1, and 5 is 3+2.
        assertEquals(Long.valueOf(3), cache.get("t_s_8", Long.class));
        assertEquals(Long.valueOf(2), cache.get("t_f_8", Long.class));
        assertEquals(Long.valueOf(5), cache.get("t_d_8", Long.class));
        assertTrue(batch.events.contains("completed 8"));

        // A no_result message still leads to a receipt for the batch.
        MqProducer.sendMsg("BATCH_TOPIC", "no_result", 9L);
        assertEquals(Long.valueOf(9L), batch.receipts.poll(30, TimeUnit.SECONDS));
        context.close();
    }

    @Test
    public void traversalStopsAtT001AndCountsDown() throws Exception {
        CardBatch batch = new CardBatch();
        batch.cards.addAll(Arrays.asList("ok", "T001", "ok"));
        GenericApplicationContext context = start(batch, new MapCacheService());
        ThreadTraversalTask<String> task = new ThreadTraversalTask<String>();
        // Details for batch 3 are "ok", "T001" and "ok" with ids 0 to 2.
        task.setList(batch.details(3L));
        task.setService(batch);
        task.setMethodName("updateTaskDetailStatus");
        task.setTopic("BATCH_TOPIC");
        task.setTag("none");
        task.setLatch(new CountDownLatch(1));
        // Run on the test thread, so an exception reaches the test directly.
        task.run();
        assertEquals(0, task.getLatch().getCount());
        // Only card 0 was recorded: T001 ended the traversal without an exception before card 2,
        // and the latch was still counted down.
        assertEquals(Arrays.asList("detail 0 0->1"), batch.events);

        batch.cards.set(1, "T002");
        task.setList(batch.details(3L));
        task.setLatch(new CountDownLatch(1));
        try {
            task.run();
            fail("any other code is thrown on");
        } catch (ResourceException e) {
            assertEquals("T002", e.getMsgCode());
        }
        // The latch is counted down even when the task throws, so a traversalTask waiting on it is
        // released.
        assertEquals(0, task.getLatch().getCount());
        context.close();
    }

    @Test
    public void analyseAFileFromStorage() throws Exception {
        FtpTestServer ftp = new FtpTestServer(tmp.newFolder("ftp"));
        String tmpdir = System.getProperty("java.io.tmpdir");
        try {
            new FileProcessing().setProp(ftp.props);
            FileProcessing.uploadFileByInputStream("numbers.txt", new ByteArrayInputStream(
                    "18600000001\n\nnot a number\n 18600000002 \n".getBytes(StandardCharsets.UTF_8)), "biz", "card", false);
            File downloads = tmp.newFolder("downloads");
            // Points java.io.tmpdir at an empty folder, so the count below shows whether analyFile
            // left its downloaded copy behind.
            System.setProperty("java.io.tmpdir", downloads.getPath());
            assertEquals(Arrays.asList("18600000001", "18600000002"), new CardBatch().analyse("numbers.txt"));
            assertEquals(0, downloads.list().length);
        } finally {
            // Restored so later tests in the JVM see the real temporary directory.
            System.setProperty("java.io.tmpdir", tmpdir);
            ftp.stop();
        }
    }
}
