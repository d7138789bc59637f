/*
 * Uploads, downloads, lists and deletes files on an FTP server through Apache Commons Net, opening
 * a new session for each call. Every public operation runs connect, then one command, then close
 * in a finally block, so no FTPClient outlives a call or is shared between threads. Commands that
 * answer false are turned into IOExceptions carrying the server reply, and those are logged and
 * rethrown as RuntimeException with the remote path.
 */
package com.evberia.base.file.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ftp服务"封装"工具类，调用方式与OssUtil一致
 *
 */
public class FtpUtil {
	private final static Logger log = LoggerFactory.getLogger(FtpUtil.class);

	/**
	 * 上传文件至ftp服务器，使用文件原名
	 * 
	 * @param file
	 * @param ftpConfig
	 * @param uploadPath
	 *            上传后的文件存放路径
	 */
	public static void uploadFile(File file, FtpConfig ftpConfig, String uploadPath) {
		// The remote name is the last segment of the local path, e.g. a file at 'out/a.csv' is
		// stored as 'a.csv'.
		uploadFile(file, ftpConfig, uploadPath, file.getName());
	}

	/**
	 * 上传文件至ftp服务器
	 * 
	 * @param file
	 * @param ftpConfig
	 * @param uploadPath
	 *            上传后的文件存放路径
	 * @param fileName
	 *            上传后的文件名
	 */
	public static void uploadFile(File file, FtpConfig ftpConfig, String uploadPath, String fileName) {
		// Upload failures reach the caller as RuntimeException from uploadFileByInputStream; an
		// IOException caught here can only come from closing the stream, and it is just logged.
		try (InputStream content = new FileInputStream(file)) {
			uploadFileByInputStream(fileName, ftpConfig, content, uploadPath);
		} catch (FileNotFoundException e) {
			log.error("检查文件【" + file.getName() + "是否存在】", e);
			throw new RuntimeException("上传文件不存在：" + file.getName(), e);
		} catch (IOException e) {
			log.error("关闭文件【" + file.getName() + "】出错！", e);
		}
	}

	/**
	 * 上传流文件至ftp服务器
	 * @param fileName
	 * @param ftpConfig
	 * @param inputStream
	 * @param uploadPath
	 */
	public static void uploadFileByInputStream(String fileName, FtpConfig ftpConfig, InputStream inputStream,
			String uploadPath) {
		FTPClient ftpClient = null;
		try {
			ftpClient = connect(ftpConfig);
			changeToDir(ftpClient, uploadPath);
			// storeFile reports a negative reply by returning false rather than throwing, so it is
			// converted to reach the shared catch block.
			if (!ftpClient.storeFile(fileName, inputStream)) {
				throw new IOException("ftp应答：" + ftpClient.getReplyString());
			}
		} catch (IOException e) {
			log.error("上传文件至ftp服务器失败：" + uploadPath + fileName, e);
			throw new RuntimeException("上传文件至ftp服务器失败：" + uploadPath + fileName, e);
		} finally {
			close(ftpClient);
		}
	}

	/**
	 * 从ftp上下载文件
	 * @param filePath
	 *          ftp中文件路径
	 * @param ftpConfig
	 * @return 下载后的临时文件
	 */
	public static File downloadFile(String filePath, FtpConfig ftpConfig) {
		// Only the extension of the remote name is kept: 'in/data/a.tar.gz' gives name 'a.tar.gz',
		// dot at '.gz', and a file '<random UUID>.gz' in java.io.tmpdir; a name with no dot gets
		// no extension, and a path with no '/' is taken whole.
		String name = filePath.substring(filePath.lastIndexOf("/") + 1);
		int dot = name.lastIndexOf(".");
		File file = new File(System.getProperty("java.io.tmpdir"),
				UUID.randomUUID() + (dot == -1 ? "" : name.substring(dot)));
		FTPClient ftpClient = null;
		try {
			ftpClient = connect(ftpConfig);
			boolean done;
			try (OutputStream out = new FileOutputStream(file)) {
				done = ftpClient.retrieveFile(filePath, out);
			}
			if (!done) {
				throw new IOException("ftp应答：" + ftpClient.getReplyString());
			}
			return file;
		} catch (IOException e) {
			log.error("从ftp上下载文件失败,ftp文件：" + filePath + ";下载的文件路径:" + file, e);
			// Removes the partial file so a failed download leaves nothing behind; on success the
			// file is left for the caller.
			file.delete();
			throw new RuntimeException("从ftp上下载文件失败：" + filePath, e);
		} finally {
			close(ftpClient);
		}
	}

	/**
	 * 列出ftp目录下指定后缀的文件名
	 * @param dir
	 * @param suffix
	 * @param ftpConfig
	 * @return 文件名列表
	 */
	public static List<String> listFiles(String dir, String suffix, FtpConfig ftpConfig) {
		List<String> names = new ArrayList<String>();
		FTPClient ftpClient = null;
		try {
			ftpClient = connect(ftpConfig);
			// Keeps bare names of regular entries only; directories and links are skipped, and an
			// empty suffix matches every file.
			for (FTPFile ftpFile : ftpClient.listFiles(dir)) {
				if (ftpFile.isFile() && ftpFile.getName().endsWith(suffix)) {
					names.add(ftpFile.getName());
				}
			}
			return names;
		} catch (IOException e) {
			log.error("查询ftp目录【" + dir + "】出错！", e);
			throw new RuntimeException("查询ftp目录失败：" + dir, e);
		} finally {
			close(ftpClient);
		}
	}

	/**
	 * 删除ftp上的文件
	 * @param filePath 文件存放路径
	 * @param ftpConfig
	 */
	public static void deleteFile(String filePath, FtpConfig ftpConfig) {
		FTPClient ftpClient = null;
		try {
			ftpClient = connect(ftpConfig);
			if (!ftpClient.deleteFile(filePath)) {
				throw new IOException("ftp应答：" + ftpClient.getReplyString());
			}
		} catch (IOException e) {
			log.error("删除ftp文件失败：" + filePath, e);
			throw new RuntimeException("删除ftp文件失败：" + filePath, e);
		} finally {
			close(ftpClient);
		}
	}

	private static FTPClient connect(FtpConfig ftpConfig) throws IOException {
		FTPClient ftpClient = new FTPClient();
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.setConnectTimeout(ftpConfig.getTimeOut());
		ftpClient.setDefaultTimeout(ftpConfig.getTimeOut());
		ftpClient.connect(ftpConfig.getHost(), ftpConfig.getPort());
		// A non-2xx greeting is a refusal; the socket is closed here because the caller's finally
		// block sees only a null client.
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			ftpClient.disconnect();
			throw new IOException("ftp服务器拒绝连接：" + ftpClient.getReplyString());
		}
		if (!ftpClient.login(ftpConfig.getUser(), ftpConfig.getPwd())) {
			ftpClient.disconnect();
			throw new IOException("ftp登录失败，用户：" + ftpConfig.getUser());
		}
		// Binary type stops line-ending translation of file bytes; passive mode makes the client
		// open data connections to the server.
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		ftpClient.enterLocalPassiveMode();
		return ftpClient;
	}

	/**
	 * 进入目录，不存在的逐级创建
	 */
	private static void changeToDir(FTPClient ftpClient, String path) throws IOException {
		// Splitting '/a//b' gives '', 'a', '', 'b'; the empty pieces are skipped, so leading,
		// doubled and trailing slashes are harmless.
		if (path.startsWith("/")) {
			ftpClient.changeWorkingDirectory("/");
		}
		for (String dir : path.split("/")) {
			// A level is created only when entering it fails; a failed create or a second failed
			// enter aborts with the full path.
			if (dir.isEmpty() || ftpClient.changeWorkingDirectory(dir)) {
				continue;
			}
			if (!ftpClient.makeDirectory(dir) || !ftpClient.changeWorkingDirectory(dir)) {
				throw new IOException("无法进入ftp目录：" + path);
			}
		}
	}

	private static void close(FTPClient ftpClient) {
		if (ftpClient == null || !ftpClient.isConnected()) {
			return;
		}
		// Logout and disconnect are attempted separately so a failed logout still closes the
		// socket, and their errors are only logged so they never replace the operation's own
		// result or exception.
		try {
			ftpClient.logout();
		} catch (IOException e) {
			log.error("退出ftp登录出错！", e);
		}
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
			log.error("关闭ftp连接出错！", e);
		}
	}
}
