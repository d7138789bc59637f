/*
 * Shares one BeanShell Interpreter, created on the first getInstance call when the holder class
 * loads.
 */
package com.evberia.base.dict.util;

import bsh.Interpreter;

/**
 * 单态模式
 * 
 */
public class BeanShell {
	private BeanShell() {
	}
	
	private static class Wapper {
		final static Interpreter instance = new Interpreter();
	}

	public static Interpreter getInstance() {
		return Wapper.instance;
	}

}
