/*
 * Times one call to FileReaderUtil.readExcelByPage with a RowReader and arguments 0 and 10, then
 * prints the rows, their count, the reader's total size and the elapsed milliseconds.
 */
package com.evberia.base.fileanalyzing;

import java.util.List;

public class ReadExcelMain 
{
	
	public static void main(String[] args) throws Exception 
	{
		long start = System.currentTimeMillis();
		IRowReader<List<String>> reader = new RowReader();
		List<List<String>> list = FileReaderUtil.readExcelByPage(reader, "F://test.txt", 0, 10);	
		System.out.println(list.size());
		System.out.println(list);
		System.out.println("总数=" + reader.getTotalSize());
		System.out.println("用时" + (System.currentTimeMillis() - start));
	}
}
