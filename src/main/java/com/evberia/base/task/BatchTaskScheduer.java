/*
 * Abstract base for batch tasks driven by MQ messages, where execute routes each message tag to
 * one step: building detail records, walking them, running one detail or a whole batch, counting
 * results, or a receipt. A single detail's outcome goes back to the same topic as a "result"
 * message, which updateTaskDetailStatusCompleted counts; once the subclass reports COMPLETED, a
 * "receipt" is sent. Batch runs keep success, fail and done counters in the cache under t_s_, t_f_
 * and t_d_ plus the batch number, each expiring after 24 hours. setApplicationContext must have
 * supplied cacheService before any batchProcessing message arrives.
 */
package com.evberia.base.task;

import com.evberia.base.file.FileProcessing;
import com.evberia.base.fileanalyzing.SimpleTxtAnaly;
import com.evberia.base.mq.MqCunsumer;
import com.evberia.base.mq.MqProducer;
import com.evberia.base.mq.MqTransactionProducer;
import com.evberia.common.cache.service.CacheService;
import com.evberia.common.exception.ResourceException;
import com.evberia.common.task.BatchTaskService;
import com.evberia.common.task.TaskDetailJsonBO;
import com.evberia.common.task.TaskDetailStatus;
import com.evberia.common.task.TaskInvokNumBO;
import com.evberia.common.task.TaskJsonBO;
import com.evberia.common.task.TaskStatus;
import com.evberia.common.task.TaskStatusInfoBO;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public abstract class BatchTaskScheduer<R, F, L, B> implements BatchTaskService<R, F, L, B>,MqCunsumer,ApplicationContextAware{
	private static final Logger log = LoggerFactory.getLogger(BatchTaskScheduer.class);
	private ThreadPoolTaskExecutor threadPoolTaskExecutor;
	protected CacheService cacheService;
	public ThreadPoolTaskExecutor getThreadPoolTaskExecutor() {
		return threadPoolTaskExecutor;
	}

	public abstract TaskJsonBO<R, F, L, B> getTaskJsonBO(Long batchNo);

	public abstract void createTaskDetail(List<TaskDetailJsonBO<B>> detailList) ;

	public abstract void createDetailByCondition(TaskJsonBO<R, F, L, B> taskJsonBO) ;

	public abstract void createDetailByFile(TaskJsonBO<R, F, L, B> taskJsonBO) ;

	public abstract void createDetailCollection(TaskJsonBO<R, F, L, B> taskJsonBO) ;

	public abstract void updateTaskDetailStatus(TaskStatusInfoBO<B> ts) ;

	public abstract TaskStatus updateBatchCompletedNum(TaskStatusInfoBO<B> ts) ;
	
	public abstract void updateBatchTaskCompleted(Long batchNo);

	public abstract TaskStatus updateBatchCompletedNum(Long batchNo);
	
	protected abstract void createDetail(Long batchNo);
	protected abstract void traversalTask(Long batchNo);

	/**
	 * Filled lazily by getTopic from the subscription.
	 */
	private String topic =null;;

	/**
	 * Returns null here; invokeTaskByBatch reads its success and failure counts straight from the
	 * result.
	 */
	public TaskInvokNumBO invokeBusiTaskByBatch(TaskJsonBO<R, F, L, B> jsonBO) {
		return null;
	}

	/**
	 * ts carries the batch number and detail id into every outcome message. A success is sent
	 * through MqTransactionProducer together with this scheduler, the name invokeBusiTask and the
	 * detail, while failures go only through the plain MqProducer.
	 */
	protected void invokeTask( Object detail) {
		@SuppressWarnings("unchecked")
		TaskDetailJsonBO<B> taskDetail = (TaskDetailJsonBO<B>) detail;
		TaskStatusInfoBO<B> ts = new TaskStatusInfoBO<>();
		ts.setBatchNo(taskDetail.getBatchNo());
		ts.setTaskDetailId(taskDetail.getTaskDetailId());
		try {
			// Status is set to SUCCESS before getBusiInfo runs, so an exception from it or from
			// the send flips both the detail and ts to FAIL in the catch blocks below.
			taskDetail.setStatus(TaskDetailStatus.getStatus(TaskDetailStatus.SUCCESS));
			ts.setDetailStatus(TaskDetailStatus.getStatus(TaskDetailStatus.SUCCESS));
			B busiInfo = getBusiInfo(taskDetail);
			if (busiInfo != null) {
				taskDetail.setBusiData(busiInfo);
				ts.setBusiData(busiInfo);
			}
			ts.setRespCode("0000");
			ts.setRespDesc("成功");
			MqTransactionProducer.sendMsg(this, "invokeBusiTask", taskDetail, getTopic(), "result", ts);
		} catch (ResourceException resourceEx){
			log.error("业务任务失败！，发送任务失败消息！", resourceEx);
			taskDetail.setStatus(TaskDetailStatus.getStatus(TaskDetailStatus.FAIL));
			ts.setDetailStatus(TaskDetailStatus.getStatus(TaskDetailStatus.FAIL));
			ts.setRespCode(resourceEx.getMsgCode());
			ts.setRespDesc(resourceEx.getMessage());
			MqProducer.sendMsg(getTopic(), "result", ts);
		} catch (Exception ex) {
			log.error("业务任务失败！，发送任务失败消息！", ex);
			taskDetail.setStatus(TaskDetailStatus.getStatus(TaskDetailStatus.FAIL));
			ts.setDetailStatus(TaskDetailStatus.getStatus(TaskDetailStatus.FAIL));
			ts.setRespCode("8888");
			ts.setRespDesc("系统异常");
			MqProducer.sendMsg(getTopic(), "result", ts);
		}
	}
	
	protected void invokeTaskByBatch(TaskJsonBO<R, F, L, B> taskJsonBO) {
		Long batchNo = taskJsonBO.getBatchNo();
		TaskInvokNumBO taskInvokNum = invokeBusiTaskByBatch(taskJsonBO);
		// amount is the detail total for the batch and is compared to the shared done counter
		// below.
		long amount =taskJsonBO.getAmount() ;
		int success = taskInvokNum.getCountSuccess();
		int fail = taskInvokNum.getCountFailed();
		try {
			if (success>0){
				cacheService.incrExpireTimeBy("t_s_"+batchNo,success,24*60*60);
			}

			if (fail>0){
				cacheService.incrExpireTimeBy("t_f_"+batchNo,fail,24*60*60);
			}
		}finally {
			// Example: 3 successes and 2 failures add 5 to t_d_, and the returned running total
			// replaces doingcount; with amount 10, only the call whose total lands exactly on 10
			// sends the completion message. If both counts are 0, no increment happens and 0 is
			// compared directly, so an amount of 0 triggers completion.
			long doingcount = success + fail;
			if (doingcount>0){
				doingcount  = cacheService.incrExpireTimeBy("t_d_"+batchNo,doingcount,24*60*60);
			}
			if (doingcount==amount){
				MqTransactionProducer.sendMsg(this, "updateBatchTaskCompleted", taskJsonBO.getBatchNo(), getTopic(),"receipt",taskJsonBO.getBatchNo());
			}
		}
	}

	protected void updateTaskDetailStatusCompleted(TaskStatusInfoBO<B> ts) {
		// The subclass decides completion; only COMPLETED sends the receipt.
		TaskStatus status = updateBatchCompletedNum(ts);
		if (TaskStatus.COMPLETED.equals(status)){
			MqTransactionProducer.sendMsg(this, "updateBatchTaskCompleted", ts.getBatchNo(), getTopic(),"receipt",ts.getBatchNo());
		}
	}

	protected void updateTaskStatusCompleted(Long batchNo) {
		TaskStatus status = updateBatchCompletedNum(batchNo);
		if (TaskStatus.COMPLETED.equals(status)){
			// The no_result path sends the receipt through the plain producer, not the
			// transactional one.
			MqProducer.sendMsg(getTopic(),"receipt",batchNo);
		}
	}

	/**
	 * Empty body: a receipt currently has no effect.
	 */
	protected  void receiptTask(Long batchNo){
		//TODO 需要在这里释放当前批量号所使用的资源！
	}

	/**
	 * Returning null leaves busiData unset on both the detail and ts.
	 */
	protected B getBusiInfo(TaskDetailJsonBO<B> taskDetail){
		return null;
	}

	/** @Description:批量任务消费者
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void execute(String tag, Object msg) {
		log.debug("批量任务消费者开始了---消息的主题="+getTopic()+"的tag="+tag);
		// Unknown tags are ignored, and each cast assumes the sender used the matching payload
		// type, otherwise a ClassCastException is thrown.
		switch(tag) {
			case "createdetail" :
				this.createDetail((Long)msg);
				break;
			case "loopdetail" :
				this.traversalTask((Long)msg);
				break;
			case "busi" :
				this.invokeTask(msg);
				break;
			case "batchProcessing" :
				this.invokeTaskByBatch((TaskJsonBO<R, F, L, B>)msg);
				break;
			case "result" :
				this.updateTaskDetailStatusCompleted((TaskStatusInfoBO<B>)msg);
				break;
			case "no_result" :
				this.updateTaskStatusCompleted((Long)msg);
				break;
			case "receipt" :
				this.receiptTask((Long)msg);
				break;
		}
	}

	protected String getTopic(){
		// The first call reads the topic from subscribe(), and later calls reuse the cached value.
		if (topic==null){
			topic = subscribe().getTopic();
		}
		return topic;
	}


	/** @Description:解析文件，解析后删除下载的文件
	 * @Param:filePath 文件路径，
	 * @Param:regex 校验内容的规则
	 * @Param:sysCenter 文件中心路径
	 * @Param:businessType 文件中心业务类型
	 */
	protected List<String> analyFile(String filePath,String regex,String sysCenter,String businessType) {
		// The downloaded file is deleted in the finally block even when the regex is invalid or
		// parsing throws.
		File file = FileProcessing.downloadFile(filePath, sysCenter, businessType);
		List<String> list;
		try {
			Pattern pattern = Pattern.compile(regex);
			list = SimpleTxtAnaly.parse(file, pattern);
		} finally {
			file.delete();
		}
		return list;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Both beans are looked up by name and type, so a missing bean or a mismatched type fails
		// here.
		threadPoolTaskExecutor = applicationContext.getBean("threadPoolTaskExecutor",ThreadPoolTaskExecutor.class);
		cacheService = applicationContext.getBean("cacheService",CacheService.class);
	}
}
