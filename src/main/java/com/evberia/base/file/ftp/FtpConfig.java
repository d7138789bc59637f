/*
 * Immutable holder of FTP connection settings, read by FtpUtil each time it opens a session; port
 * and timeOut are unboxed there, so a null in either fails with a NullPointerException when
 * connecting.
 */
package com.evberia.base.file.ftp;

/**
 * ftp连接配置
 *
 */
public class FtpConfig {

	private String host;

	private String user;

	private String pwd;

	private Integer port;

	/** 连接及数据超时（毫秒） */
	private Integer timeOut;

	public FtpConfig(String host, String user, String pwd, Integer port, Integer timeOut) {
		this.host = host;
		this.user = user;
		this.pwd = pwd;
		this.port = port;
		this.timeOut = timeOut;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	public Integer getPort() {
		return port;
	}

	public Integer getTimeOut() {
		return timeOut;
	}
}
