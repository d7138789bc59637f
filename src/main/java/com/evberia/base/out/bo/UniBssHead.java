/*
 * Serializable bean for the UNI_BSS_HEAD header of a request or reply. It holds the app ID,
 * timestamp, transaction ID and token, a list of Reserved entries, and the reply code and
 * description.
 */
package com.evberia.base.out.bo;

import java.io.Serializable;
import java.util.List;

/**
 * 能力平台报文头 UNI_BSS_HEAD
 *
 */
public class UniBssHead implements Serializable{
	/**
	 * Fixed serialization ID; changing it stops earlier serialized forms from being read back.
	 */
	private static final long serialVersionUID = 1L;
	private String appId;
	private String timestamp;
	private String transId;
	/**
	 * getToken hashes appId, timestamp and transId with the secret, so these fields must hold
	 * exactly the values used to build the token.
	 */
	private String token;
	private List<Reserved> reserved;
	// 应答报文头的应答编码及描述
	private String respCode;
	private String respDesc;
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getTransId() {
		return transId;
	}
	public void setTransId(String transId) {
		this.transId = transId;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public List<Reserved> getReserved() {
		return reserved;
	}
	public void setReserved(List<Reserved> reserved) {
		this.reserved = reserved;
	}
	public String getRespCode() {
		return respCode;
	}
	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}
	public String getRespDesc() {
		return respDesc;
	}
	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}
	@Override
	public String toString() {
		// The output includes the token.
		return "UniBssHead [appId=" + appId + ", timestamp=" + timestamp + ", transId=" + transId
				+ ", token=" + token + ", reserved=" + reserved + ", respCode=" + respCode + ", respDesc=" + respDesc + "]";
	}
}
