/*
 * Serializable bean carrying a single media-info string through a getter and setter, with no
 * validation, so null or empty values pass unchanged.
 */
package com.evberia.base.out.bo;

import java.io.Serializable;

/**
 * 媒体信息
 *
 */
public class UniBssAttached implements Serializable{
	private static final long serialVersionUID = -3587485929201548984L;
	private String mediaInfo;

	public String getMediaInfo() {
		return mediaInfo;
	}

	public void setMediaInfo(String mediaInfo) {
		this.mediaInfo = mediaInfo;
	}
}
