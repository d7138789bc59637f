/*
 * Command-pattern interface: operate takes two typed arguments and returns an int code, with
 * SUCCESS as 0 and ERROR as 1.
 */
package com.evberia.base.util;

/**
 * 
 * Command.java
 * @内容摘要:定义命令模式的接口
 */
public interface Command<S, T> {

	public static final int SUCCESS = 0;
	
	public static final int ERROR = 1;		
	
	public int operate(S invoker, T resigner);
}
