/*
 * Wraps one shared Aliyun OSS client for uploading, downloading and deleting objects in the bucket
 * named by an OssConfig. Every operation first gets the client through getOssclient, so the
 * endpoint and keys of the first config seen fix the client for the whole JVM, while the bucket
 * name is read from the config passed on each call. Object keys are either uploadPath joined to
 * fileName or a full path given by the caller. OSS and client errors are logged and rethrown;
 * download failures of any other kind are wrapped in RuntimeException.
 */
package com.evberia.base.file.oss;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oss服务"封装"工具类
 *
 */
public class OssUtil {
	private final static Logger log = LoggerFactory.getLogger(OssUtil.class);

	// 共享的OSSClient实例,首次使用时创建
	private static OSSClient ossClient;

	/**
	 * Creates the client on the first call only; later calls return it and ignore the endpoint and
	 * keys of the config they pass. synchronized keeps two first callers from each building a
	 * client.
	 */
	public static synchronized OSSClient getOssclient(OssConfig ossConfig) {
		if (ossClient == null) {
			ClientConfiguration conf = new ClientConfiguration();
			// The endpoint is used as a standard OSS endpoint, not as a custom domain name.
			conf.setSupportCname(false);
			ossClient = new OSSClient(ossConfig.getEndpoint(),
					ossConfig.getAccessKeyId(), ossConfig.getAccessKeySecret(),
					conf);
		}
		return ossClient;
	}

	/**
	 * 上传文件至oss服务器
	 * 
	 * @param file
	 * @param ossConfig
	 * @param uploadPath
	 *            上传后的文件存放路径
	 * @param fileName
	 *            上传后的文件名
	 */
	public static void uploadFile(File file, OssConfig ossConfig,String uploadPath, String fileName) {
		// The key is a plain string concatenation, so uploadPath must end with its own separator:
		// "docs/" + "a.pdf" gives "docs/a.pdf", but "docs" gives "docsa.pdf".
		try {
			OSSClient ossClient = getOssclient(ossConfig);
			InputStream content = new FileInputStream(file);
			ObjectMetadata meta = new ObjectMetadata();
			// The length is taken from the local file, so the SDK knows the body size before it
			// reads the stream.
			meta.setContentLength(file.length());

			// 上传Object.
			ossClient.putObject(ossConfig.getBucketName(), uploadPath + fileName,
					content, meta);

		} catch (OSSException e) {
			log.error("连接远程oss服务器出错！", e);
			throw e;
		} catch (FileNotFoundException e) {
			log.error("检查文件【" + fileName + "是否存在】", e);
			// Wrapping in RuntimeException spares callers a checked exception when the local file
			// is missing.
			throw new RuntimeException(e);
		} catch (ClientException e) {
			log.error("连接oss客户端出错！", e);
			throw e;
		}
	}

	/**
	 * 上传流文件至OSS
	 * @param fileName
	 * @param ossConfig
	 * @param inputStream
	 * @param uploadPath
	 */
	public static void uploadFileByInputStream(String fileName,
			OssConfig ossConfig, InputStream inputStream,String uploadPath) {

		try {
			OSSClient ossClient = getOssclient(ossConfig);
			// No metadata or length is passed here, and this method does not close the caller's
			// stream.
			ossClient.putObject(ossConfig.getBucketName(), uploadPath + fileName,
					inputStream);
			
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错！", e);
			throw e;
		} catch (ClientException e) {
			log.error("连接oss客户端出错！", e);
			throw e;
		}
	}

	/**
	 * 上传流文件至OSS 
	 * @param filePath  文件名+文件路径 
	 * @param ossConfig
	 * @param inputStream
	 */
	public static void uploadFileToOssByInputStream(String filePath,
			OssConfig ossConfig, InputStream inputStream) {

		try {
			OSSClient ossClient = getOssclient(ossConfig);
			ossClient.putObject(
					ossConfig.getBucketName(), 
					filePath,
					inputStream);
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错！", e);
			throw e;
		} catch (ClientException e) {
			log.error("连接oss客户端出错！", e);
			throw e;
		}
	}

	/**
	 * 从oss上下载文件
	 * @param filePath 
	 *          oss中文件路径
	 * @param ossConfig
	 * @return 下载后的文件
	 */
	public static File downloadFile(String filePath, OssConfig ossConfig) {
		OSSClient ossClient = getOssclient(ossConfig);
		// 下载路径
		String name = filePath.substring(filePath.lastIndexOf("/") + 1);
		// The local name keeps only the extension of the key's last segment. For "a/b/report.pdf"
		// the name is "report.pdf" and the file is a random UUID plus ".pdf". A segment without a
		// dot gets no extension, and a key with no slash uses the whole key as its name.
		String fileName = UUID.randomUUID()
				+ (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
		String  dir = System.getProperty("java.io.tmpdir");
		
		//文件存放的路径
		fileName =   dir + File.separator + fileName;
		
		File dirFile = new File(dir);
		// Creates the temp directory if it is absent. The random name keeps two downloads of the
		// same key from writing to one file.
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		dirFile = new File(fileName);
		
		try {
			GetObjectRequest getObjectRequest = new GetObjectRequest(
					ossConfig.getBucketName(), filePath);
			 ossClient.getObject(getObjectRequest, dirFile);
			 return dirFile;
		} catch (Throwable e) {
			log.error("从oss上下载文件,bucketName：" + ossConfig.getBucketName()+ ";osskey："
					+ filePath+";下载的文件路径:"+fileName, e);
			
			// Runtime exceptions such as OSSException pass through unchanged; checked exceptions
			// and errors are wrapped, so the method throws only unchecked exceptions.
			if(e instanceof RuntimeException){
				throw (RuntimeException)e;
			}
			throw new RuntimeException(e);
			
		} 
	}


	/**
	 * 从oss上下载文件,使用流的方式下载
	 * @param filePath 
	 *          oss中文件路径
	 * @param ossConfig
	 * @return 文件内容的输入流
	 */
	public static InputStream downloadByInputStream(String filePath,
			OssConfig ossConfig) {
		InputStream in = null;
		OSSClient ossClient = getOssclient(ossConfig);
		try {
			// 获取OSS上的文件
			OSSObject ossObject = ossClient.getObject(ossConfig.getBucketName(),
					filePath);
			in = ossObject.getObjectContent();
		} catch (Throwable e) {
			log.error("从oss上下载文件,bucketName：" + ossConfig.getBucketName()+ ";osskey：" + filePath, e);
			if(e instanceof RuntimeException){
				throw (RuntimeException)e;
			}
			throw new RuntimeException(e);
		} 
		// The caller receives the open object content stream and must close it; nothing here reads
		// or closes it.
		return in;
	}

	/**
	 * 删除oss上的文件
	 * @param filePath 上传后的文件存放路径
	 * @param ossConfig
	 */
	public static void deleteFile(String filePath, OssConfig ossConfig) {
		OSSClient ossClient = getOssclient(ossConfig);
		try {
			ossClient.deleteObject(ossConfig.getBucketName(), filePath);

		} catch (OSSException oe) {
			log.error("Caught an OSSException, which means your request made it to OSS,"
					+ " but was rejected with an error response for some reason.", oe);
			throw oe;
		} catch (ClientException ce) {
			log.error("Caught an ClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with OSS, "
					+ "such as not being able to access the network.", ce);
			throw ce;
		}
	}
}
