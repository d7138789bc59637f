/*
 * Picks a row reader by file extension and runs it over a file, either whole, page by page, or as
 * one batch. The paged and batch forms run the same file through readExcel twice with one
 * IRowReader. The first run only counts rows, and the second applies the page limits set on the
 * reader.
 */
package com.evberia.base.fileanalyzing;

import com.evberia.common.exception.ResourceException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量读取,支持xls、xlsx及文本格式
 *
 */
public class FileReaderUtil {

	private final static Logger log = LoggerFactory
			.getLogger(FileReaderUtil.class);

	public static final String EXCEL03_EXTENSION = ".xls";
	public static final String EXCEL07_EXTENSION = ".xlsx";
	public static final String TXT_EXTENSION = ".txt";
	public static final String DATA_EXTENSION = ".data";

	public static <T> int readExcel(IRowReader<T> reader, String fileName)
			throws Exception {
		// 处理文件
		String suffix = fileName.substring(Math.max(0, fileName.lastIndexOf(".")));
		if (EXCEL03_EXTENSION.equalsIgnoreCase(suffix)) {
			Excel2003Reader<T> excel03 = new Excel2003Reader<T>();
			excel03.setRowReader(reader);
			excel03.process(fileName);
		} else if (EXCEL07_EXTENSION.equalsIgnoreCase(suffix)) {
			Excel2007Reader<T> excel07 = new Excel2007Reader<T>();
			excel07.setRowReader(reader);
			excel07.process(fileName);
		} else if (TXT_EXTENSION.equalsIgnoreCase(suffix)) {
			TxtReader<T> txt = new TxtReader<T>();
			txt.setRowReader(reader);
			txt.process(fileName);
		} else if (fileName.endsWith(DATA_EXTENSION)) {
			TxtReader<T> txt = new TxtReader<T>();
			txt.setRowReader(reader);
			txt.process(fileName);
		} else {
			log.error("文件格式错误，fileName的扩展名只能是xls或xlsx或文本格式");
			throw new ResourceException(
					"S100",
					"文件格式错误，fileName的扩展名只能是xls或xlsx或txt。");
		}
		// Returns the count the reader reports once processing ends.
		return reader.getTotalSize();
	}

	/**
	 * 分页读取
	 * 
	 * @param reader
	 * @param fileName
	 * @param fromSize
	 *            读取的起始记录
	 * @param toSize
	 *            读取的结束记录
	 * @return 读取到的数据
	 * @throws Exception
	 */
	public static <T> List<T> readExcelByPage(IRowReader<T> reader,
			String fileName, int fromSize, int toSize) throws Exception {
		// The first pass only counts rows. The second reads records fromSize to toSize into the
		// reader's fetch data.
		reader.setJustGetTotalSize(true);
		readExcel(reader, fileName);

		reader.setJustGetTotalSize(false);
		reader.setFromSize(fromSize);
		reader.setToSize(toSize);
		reader.setReadByPage(true);
		readExcel(reader, fileName);

		return reader.getFetchData();
	}

	/**
	 * 按批读
	 * 
	 * @param reader
	 * @param fileName
	 * @param batchNum
	 * @return 读取到的行数
	 * @throws Exception
	 */
	public static <T> int readExcelByBtach(IRowReader<T> reader,
			String fileName, int batchNum) throws Exception {
		reader.setJustGetTotalSize(true);
		readExcel(reader, fileName);

		reader.setJustGetTotalSize(false);
		// Only toSize is set, so the batch starts from whatever fromSize the reader already holds.
		// The return value is the reader's total size after the second pass.
		reader.setToSize(batchNum);
		reader.setReadByPage(true);
		return readExcel(reader, fileName);
	}

}
