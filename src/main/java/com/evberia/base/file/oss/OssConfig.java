/*
 * Holds the settings for an object-storage connection: endpoint, access key id and secret, bucket
 * name and access URL. All of them are fixed by the constructor, and there are no setters.
 */
package com.evberia.base.file.oss;

/**
 * oss连接配置
 *
 */
public class OssConfig {

	private String endpoint;

	private String accessKeyId;

	private String accessKeySecret;

	private String bucketName;

	private String accessUrl;

	public OssConfig(String endpoint, String accessKeyId, String accessKeySecret, String bucketName,
			String accessUrl) {
		this.endpoint = endpoint;
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
		this.bucketName = bucketName;
		this.accessUrl = accessUrl;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public String getBucketName() {
		return bucketName;
	}
}
