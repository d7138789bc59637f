/*
 * Walks a list of task details on the running thread and, for each one, sends a message through
 * MqTransactionProducer. Each message carries a status record that moves the detail from
 * unexecuted to doing, plus the service object, method name, topic and tag set beforehand. The
 * list and these send parameters must be set before run. An optional latch lets another thread
 * wait until the walk has ended.
 */
package com.evberia.base.task;

import com.evberia.base.mq.MqTransactionProducer;
import com.evberia.common.exception.ResourceException;
import com.evberia.common.task.TaskDetailJsonBO;
import com.evberia.common.task.TaskDetailStatus;
import com.evberia.common.task.TaskStatusInfoBO;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ThreadTraversalTask<B> implements Runnable{
	private List<TaskDetailJsonBO<B>> list;
	private Object service;//被调用方法所在的对象
	private String methodName;//方法名
	private String topic;
	private String tag;
	private CountDownLatch latch;
	
	public List<TaskDetailJsonBO<B>> getList() {
		return list;
	}
	public void setList(List<TaskDetailJsonBO<B>> list) {
		this.list = list;
	}
	public void setService(Object service) {
		this.service = service;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public Object getService() {
		return service;
	}
	
	public String getMethodName() {
		return methodName;
	}
	
	public CountDownLatch getLatch() {
		return latch;
	}
	public void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}
	
	@Override
	public void run()  {
		try {
			for (TaskDetailJsonBO<B> detail : list){
				TaskStatusInfoBO<B> ts = new TaskStatusInfoBO<>();
				ts.setBatchNo(detail.getBatchNo());
				ts.setTaskDetailId(detail.getTaskDetailId());
				ts.setDetailStatus(TaskDetailStatus.getStatus(TaskDetailStatus.DOING));
				ts.setOldStatus(TaskDetailStatus.getStatus(TaskDetailStatus.UNEXECUTED));
				try{
					MqTransactionProducer.sendMsg(service, methodName, ts, topic, tag, detail);
				}catch (ResourceException ex){
					ex.printStackTrace();
					// A ResourceException with code T001 ends the walk quietly and leaves the
					// remaining details unsent. Any other ResourceException is rethrown, which
					// also ends run.
					if("T001".equals(ex.getMsgCode())){
						break;
					}
					throw ex;
				}
			}
		} finally {
			// The countdown sits in finally so that a waiting thread is released even when a send
			// throws.
			if (latch!=null) {
				latch.countDown();
			}
		}
	}

}
