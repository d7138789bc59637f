/*
 * Holds the settings for one translation lookup: the data set name, the TranslationService that
 * does the work, and the prefix, delimiter and expiry used to build and keep Redis entries. It is
 * a plain mutable bean with no checks, so paraType, translationService and prefix stay null until
 * set.
 */
package com.evberia.base.translate;

import com.evberia.translate.TranslationService;

public class TranslationConfig {
	// 转译数据集
	private String paraType;
	// 转译服务接口
	private TranslationService translationService;
	// redis前缀
	private String prefix;
	// redis缓存有效期期
	private long redisTimeOut = 60 * 12;
	// redis分隔符
	public String delimiter = ":";

	public String getParaType() {
		return paraType;
	}

	public void setParaType(String paraType) {
		this.paraType = paraType;
	}

	public TranslationService getTranslationService() {
		return translationService;
	}

	public void setTranslationService(TranslationService translationService) {
		this.translationService = translationService;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Returns 720 (60 * 12) unless a caller has set another value.
	 */
	public long getRedisTimeOut() {
		return redisTimeOut;
	}

	public void setRedisTimeOut(long redisTimeOut) {
		this.redisTimeOut = redisTimeOut;
	}

	/**
	 * The field is public, so callers can change the delimiter directly as well as through this
	 * setter.
	 */
	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	@Override
	public String toString() {
		// The service is printed through its own toString.
		return "TranslationConfig [paraType=" + paraType + ", translationService=" + translationService + ", prefix="
				+ prefix + ", redisTimeOut=" + redisTimeOut + ", delimiter=" + delimiter + "]";
	}

}
