/*
 * Stores and fetches files either in an OSS bucket or on an FTP server, switched by the OSS_NATIVE
 * property. setProp must run first: it copies the settings into static fields and builds the
 * FtpConfig, and the OssConfig only when OSS is enabled; the static methods then use these.
 * Business downloads, deletes and uploads join the FILE_UPLOAD_PATH directory with the file name.
 * ESB transfers always use FTP, and mergeFile appends uploaded chunks to a local file.
 */
package com.evberia.base.file;

import com.evberia.base.file.ftp.FtpConfig;
import com.evberia.base.file.ftp.FtpUtil;
import com.evberia.base.file.oss.OssConfig;
import com.evberia.base.file.oss.OssUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessing {

	private static final Logger log = LoggerFactory.getLogger(FileProcessing.class);

	/**
	 * Kept so getSysFileServicePath can reread FILE_UPLOAD_PATH on each call; it is null until
	 * setProp runs.
	 */
	private static Properties prop = null;

	public static String fileHost;

	public static String fileUser;

	public static String filePwd;

	public static Integer filePort;

	public static Integer timeOut;

	public static String sysFtpRootPath;

	private static String endpoint;

	private static String accessKeyId;

	private static String accessKeySecret;

	private static String bucketName;

	private static String accessUrl;

	// 是否使用oss
	private static boolean nativeOSS = false;

	/**
	 * Built on every setProp call, even when OSS is active, because the ESB methods always go
	 * through FTP.
	 */
	private static FtpConfig ftpConfig;

	/**
	 * Stays null unless OSS_NATIVE is true, so the OSS-only methods such as downloadFileFromOss
	 * depend on that setting.
	 */
	private static OssConfig ossConfig;
	
	//esb下载所需的两个目录
	public static String esbFtpUpload;
	
	public static String esbFtpDowload;
	
	public static String ossBasePath;
	
	public void setProp(Properties prop) {
		FileProcessing.prop = prop;
		// Keys read without a default (FILE_HOST, FILE_USER, FILE_PWD, FILE_PORT, TIME_OUT,
		// FILE_UPLOAD_PATH, ESB_FTP_UPLOAD, ESB_FTP_DOWLOAD) must be present, since trim on a
		// missing value throws NullPointerException. FILE_PORT and TIME_OUT must also parse as
		// integers.
		fileHost = FileProcessing.prop.getProperty("FILE_HOST").trim();
		fileUser = FileProcessing.prop.getProperty("FILE_USER").trim();
		filePwd = FileProcessing.prop.getProperty("FILE_PWD").trim();
		filePort = Integer.parseInt(FileProcessing.prop.getProperty("FILE_PORT").trim());
		timeOut = Integer.parseInt(FileProcessing.prop.getProperty("TIME_OUT").trim());
		sysFtpRootPath = FileProcessing.prop.getProperty("FILE_UPLOAD_PATH").trim();
		endpoint = FileProcessing.prop.getProperty("OSS_ENDPOINT", "").trim();
		accessKeyId = FileProcessing.prop.getProperty("OSS_ACCESSKEY", "").trim();
		accessKeySecret = FileProcessing.prop.getProperty("OSS_ACCESSKEY_SECRET", "").trim();
		// 是否使用oss
		nativeOSS = Boolean.parseBoolean(FileProcessing.prop.getProperty("OSS_NATIVE", "false"));
		bucketName = FileProcessing.prop.getProperty("OSS_BUCKETNAME", "").trim();
		accessUrl = FileProcessing.prop.getProperty("OSS_ACCESS_URL", "").trim();
		ossBasePath = FileProcessing.prop.getProperty("OSS_BASE_PATH","").trim();
		if (nativeOSS) {
			ossConfig = new OssConfig(endpoint, accessKeyId, accessKeySecret, bucketName, accessUrl);
		}
		ftpConfig = new FtpConfig(fileHost, fileUser, filePwd, filePort, timeOut);
		esbFtpUpload = FileProcessing.prop.getProperty("ESB_FTP_UPLOAD").trim();
		esbFtpDowload = FileProcessing.prop.getProperty("ESB_FTP_DOWLOAD").trim();
	}

	/**
	 * 文件下载
	 * 
	 * @param fileName
	 * @return
	 */
	public static File downloadFile(String fileName, String sysCenter, String businessType) {
		// Rejects a name with a .. segment before it is appended to the upload directory.
		checkFileName(fileName);
		File file = null;
		if (nativeOSS) {
			file = OssUtil.downloadFile(getSysFileServicePath(sysCenter, businessType) + fileName, ossConfig);
		} else {
			file = FtpUtil.downloadFile(getSysFileServicePath(sysCenter, businessType) + fileName, ftpConfig);
		}
		return file;
	}
	
	/**
	 * 
	 * 按照文件全路径名 从oss下载文件
	 * @param fileName
	 * @return
	 */
	public static File downloadFileFromOss(String fileName) {
		return OssUtil.downloadFile(fileName, ossConfig);
	}
	
	/**
	 * 
	 * 按照文件名称，返回inputStream
	 * filename 全路径名
	 * @param fileName
	 * @return
	 */
	public static InputStream downloadInputStreamFromOss(String fileName) {
		return OssUtil.downloadByInputStream(fileName, ossConfig);
	}

	/**
	 * 取相应文件服务目录
	 * 
	 * @param sysCenter
	 * @param businessType
	 * @return
	 */
	private static String getSysFileServicePath(String sysCenter, String businessType) {
		String filePath = null;
		// All three branches read the same FILE_UPLOAD_PATH, so sysCenter and businessType do not
		// change the result. With OSS the first character is dropped, turning /upload/ into
		// upload/, so the value must start with the slash.
		if ("card".equals(sysCenter)) {
			filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
			if (nativeOSS) {
				// oss前"/"去掉
				filePath = filePath.substring(1);
			}
		} else if ("num".equals(sysCenter)) {
			filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
			if (nativeOSS) {
				// oss前"/"去掉
				filePath = filePath.substring(1);
			}
		} else {
			filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
			if (nativeOSS) {
				// oss前"/"去掉
				filePath = filePath.substring(1);
			}
		}
		return filePath;
	}

	/**
	 * 文件上传
	 * 
	 * @param file
	 * @param businessType
	 * @return
	 */
	public static String upLoadFile(File file, String businessType, String sysCenter, boolean isNeedNewName)
			throws Exception {
		String fileName = file.getName();
		// The new name is a random UUID plus everything from the last dot, so report.v2.pdf
		// becomes <uuid>.pdf. A name with no dot makes lastIndexOf return -1 and substring throw.
		if (isNeedNewName) {
			// 上传到服务器后文件命名 --start--
			fileName = UUID.randomUUID()
					+ fileName.substring(fileName.lastIndexOf("."), fileName.length());
			// --end--
		}
		if (nativeOSS) {
			OssUtil.uploadFile(file, ossConfig, getSysFileServicePath(sysCenter, businessType), fileName);
		} else {
			FtpUtil.uploadFile(file, ftpConfig, getSysFileServicePath(sysCenter, businessType), fileName);
		}
		return fileName;
	}
	
	/**   
	 * 上传文件
	 * 
	 * 支持esb下载
	 * 
	 * @param file
	 */
	public static void upLoadFileToEsb(File file) {
		// Uses FTP whatever OSS_NATIVE says, targeting the ESB_FTP_UPLOAD directory.
		FtpUtil.uploadFile(file, ftpConfig, esbFtpUpload);
	}
	
	/**   
	 * 从esb下载文件
	 * 
	 * @param fileName     底层文件名称
	 * @return
	 */
	public static File downLoadFileFromEsb(String fileName) {
		checkFileName(fileName);
		// The ESB download directory is prefixed directly, so ESB_FTP_DOWLOAD needs its own
		// trailing separator.
		return FtpUtil.downloadFile(esbFtpDowload + fileName, ftpConfig);
	}

	/**
	 * 从esb下载文件 按照特定路径
	 *
	 * @param filePath
	 * 		文件所在目录
	 * @param fileName
	 * 		文件名称
	 * @return java.io.File
	 */
	public static File downLoadFileFromEsbSpecPath(String filePath, String fileName) {
		return FtpUtil.downloadFile(filePath + fileName, ftpConfig);
	}

	/**
	 * esb 根据后缀，查找文件名称
	 * 
	 * @param suffix
	 * @return
	 */
	public static List<String> listFiles(String suffix){
	    // Looks in the ESB download directory, the same one downLoadFileFromEsb prefixes.
	    return FtpUtil.listFiles(esbFtpDowload, suffix, ftpConfig);
	}
	
	/**
	 * 通过文件输入流上传文件
	 * 
	 * @param fileName
	 * @param inputStream
	 */
	public static String uploadFileByInputStream(String fileName, InputStream inputStream, String businessType, String sysCenter, boolean isNeedNewName) {
		if (isNeedNewName) {
			// 上传到服务器后文件命名 --start--
			fileName = UUID.randomUUID()
					+ fileName.substring(fileName.lastIndexOf("."), fileName.length());
			// --end--
		}
		// Checked after renaming, so the name that is stored is the one that gets validated.
		checkFileName(fileName);
		if (nativeOSS) {
			OssUtil.uploadFileByInputStream(fileName, ossConfig, inputStream, getSysFileServicePath(sysCenter, businessType));
		} else {
			FtpUtil.uploadFileByInputStream(fileName, ftpConfig, inputStream, getSysFileServicePath(sysCenter, businessType));
		}
		
		return fileName;
	}
	
	/**
	 * 
	 * 将文件上传到oss，返回文件对应oss存储路径
	 * @param fileName
	 * @param inputStream
	 * @param qserviceId
	 * @return
	 */
	public static String uploadFileToOSSByInputStream(String fileName, InputStream inputStream, String qserviceId) {
		Calendar cal = Calendar.getInstance();
		DateFormatUtils.format(cal,"yyyyMMdd");
		checkFileName(fileName);
		// The key is OSS_BASE_PATH, a slash and the name, e.g. docs/a.txt for a base of docs. The
		// upload uses ossConfig, so OSS_NATIVE must be true.
		String filePath = ossBasePath + "/" + fileName;
			OssUtil.uploadFileToOssByInputStream(filePath, ossConfig, inputStream);
		return filePath;
	}
	
	/**
	 * 合并临时文件
	 * 
	 * @param file
	 *            存放合并文件
	 * @param is
	 *            分片文件输入流
	 * @throws Exception
	 */
	public static void mergeFile(File file, InputStream is) throws Exception {

		log.debug("-----mergeFile start -----");

		BufferedOutputStream bos = null;
		try {
			// Opened in append mode, so calling this once per chunk, in order, rebuilds the whole
			// file. The input stream is left open for the caller to close.
			bos = new BufferedOutputStream(new FileOutputStream(file, true));
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			bos.flush();
			log.debug("-----mergeFile success -----");
		} catch (Exception e) {
			log.error("写入临时文件错误", e);
			// A read or write failure is logged and rethrown wrapped, and the finally block still
			// closes the output stream.
			throw new Exception("写入临时文件错误", e);
		} finally {
			if (bos != null) {
				bos.close();
			}
		}
		
		log.debug("-----mergeFile end -----");
	}

    /**
     * 文件删除
     *
     * @param fileName
     */
    public static void deleteFile(String fileName, String sysCenter, String businessType) {
        checkFileName(fileName);
        if (nativeOSS) {
            OssUtil.deleteFile(getSysFileServicePath(sysCenter, businessType) + fileName, ossConfig);
        } else {
            FtpUtil.deleteFile(getSysFileServicePath(sysCenter, businessType) + fileName, ftpConfig);
        }
    }
    
    /**
     * 文件名不允许包含上级目录（..）
     *
     * @param fileName
     */
    private static void checkFileName(String fileName) {
        if (fileName == null) {
            return;
        }
        // Splits on both / and \ so either separator style is caught. Only whole segments equal to
        // .. are rejected, so a..b or ..a pass, and null is let through.
        for (String part : fileName.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        }
    }

    public static void main(String args[]) {
    }

}
