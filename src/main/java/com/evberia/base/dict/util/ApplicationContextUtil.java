/*
 * Lets static code fetch Spring beans by name, once Spring has passed its context to a managed
 * instance of this class.
 */
package com.evberia.base.dict.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextUtil implements ApplicationContextAware {
	
	private static ApplicationContext applicationContext = null;

	public void setApplicationContext(ApplicationContext apc)
			throws BeansException {
		applicationContext = apc;
	}

	/**
	 * Works only after Spring has called setApplicationContext.
	 */
	public static Object getBean(String name) throws BeansException {
		return applicationContext.getBean(name);
	}

}
