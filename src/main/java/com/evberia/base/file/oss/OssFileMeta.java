/*
 * Holds where a file sits in OSS storage, namely its bucket name and stored path, with getters,
 * setters and a toString that prints both fields.
 */
package com.evberia.base.file.oss;

/**
 * oss文件存储信息
 *
 */
public class OssFileMeta {
	
	/**
	 * oss用户输入的桶名
	 */
	private String bucketName;
	
	
	/**
	 * 上传到oss服务器后,它的路径为"bucketName+文件名"
	 */
	private String ossFilePath;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getOssFilePath() {
		return ossFilePath;
	}

	public void setOssFilePath(String ossFilePath) {
		this.ossFilePath = ossFilePath;
	}

	@Override
	public String toString() {
		return "OssFileMeta [bucketName=" + bucketName + ", ossFilePath="
				+ ossFilePath + "]";
	}
	
}
