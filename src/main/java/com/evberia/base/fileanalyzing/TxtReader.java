/*
 * Reads a delimited text file line by line and hands each line's fields to an IRowReader, which
 * also supplies the separator. process() splits every non-blank line with that separator as a
 * regular expression, trims the pieces and collects them in a reused list. It then passes the list
 * to rowReader.setRows, unless the line is a single field starting with TOTAL_CNT. The rowReader
 * must be set before process() is called. main separately prints each line's leading bytes with
 * and without the BOM.
 */
package com.evberia.base.fileanalyzing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 行读取文本类
 * 	目前只是读取简单的分割符文档，而不可读取excel~
 *  分割符通过行读取器rowReader获取~
 * 	注意：
 * 		前置假设：
 * 			1-》假设为良性行解析文本字符；
 * 			2-》首行若带有UTF-8 BOM则会被移除；
*/
public class TxtReader<T> 
{
	/**
	 * 行数据缓存
	 */
	private List<String> rowlist = new ArrayList<String>();
	/**
	 * 行缓存辅助自定义键值对
 	*/
	private IRowReader<T> rowReader;
   
   public IRowReader<T> getRowReader() {
		return rowReader;
	}

	public void setRowReader(IRowReader<T> rowReader) {
		this.rowReader = rowReader;
	}
   /**
    * 读取类指定文件的每一行字段，如果是空字段则给空字符串；
    * 	注意：主要限制是符合分割符，需要避免参数对应可能
    * @param fileName 文件名称
    * @throws IOException
    */
   public void process(String fileName) throws IOException{
	   try
	   {
		   BufferedReader reader = null;
		   try
		   {
			   reader = new BufferedReader(new FileReader(new File(fileName)));
			   String line = null;
			   // 文本解析基本需要输入分割符号
			   String separator = rowReader.getSeparator();
			   // Counts only non-blank lines, because blank ones continue before the increment, so
			   // the BOM check applies to the first non-blank line.
			   int i = 0;
			   while ((line = reader.readLine()) != null) 
			   {
				   if(StringUtils.isBlank(line)){
					   continue;
				   }
				   byte[] remove = null;
				   // 处理i为0并且首行文档存在bom字段的情况
				   if(i == 0 && line.getBytes().length >= 3 && line.getBytes()[0] == -17 && line.getBytes()[1] == -69 && line.getBytes()[2] == -65)
				   {
					   remove = ArrayUtils.remove(line.getBytes(), 0);
					   remove = ArrayUtils.remove(remove, 0);
					   remove = ArrayUtils.remove(remove, 0);
					   line = new String(remove);
				   }
				   
				   // parser file content step by step
				   String[] values = line.split(separator);
				   int len = values.length;
				   for (int j = 0; j < len; j++) 
				   {            	
					   String value = "";
					   // A blank piece is stored as an empty string, so a field made only of
					   // spaces still keeps its position.
					   if(StringUtils.isNotBlank(values[j])){
						   value = values[j].trim();
					   }
					   rowlist.add(value);
				   }
				   // 跳过只有一个以"TOTAL_CNT"开头字段的汇总行
				   if(rowlist.size() == 1 && rowlist.get(0).startsWith("TOTAL_CNT")){
					   rowlist.clear();
				   }else
				   {
					   // convert row to user use object
					   rowReader.setRows(0, 0, rowlist);
					   // The list is cleared after each hand-off so it holds only the next line's
					   // fields.
					   rowlist.clear();
				   }
				   i++;
			   }
		   }finally
		   {
			   if (reader != null)
			   {
				   reader.close();
			   }
		   }
	   }catch(Exception ex)
	   {
		   throw ex;
	   }
   }
   
   public static void main(String[] args)
   {
	   try
	   {
		   BufferedReader reader = null;
		   try
		   {
			   reader = new BufferedReader(new FileReader(new File("F:/组内号码查询.txt")));
			   String line = null;
			   while ((line = reader.readLine()) != null) 
			   {
				   if(StringUtils.isBlank(line)){
					   continue;
				   }
				   byte[] remove = null;
				   String values = line;
				   System.out.println(values.length());
				   System.out.println(values.getBytes()[0]+"---"+values.getBytes()[1]+"--"+values.getBytes()[2]+"--"+values.getBytes()[3]+"--"+values.getBytes()[4]+"--"+values.getBytes()[5]);
				   // Strips the same three leading bytes as process() does, so the two printouts
				   // below show the line before and after removal.
				   if(values.getBytes()[0] == -17 && values.getBytes()[1] == -69 && values.getBytes()[2] == -65)
				   {
					   remove = ArrayUtils.remove(values.getBytes(), 0);
					   remove = ArrayUtils.remove(remove, 0);
					   remove = ArrayUtils.remove(remove, 0);
				   }
					System.out.println(new String(values.getBytes()));
					if(remove != null && remove.length > 0){
						String s = new String(remove);
						System.out.println(s);
						System.out.println(remove[0]+"---"+remove[1]+"--"+remove[2]+"--"+remove[3]+"--"+remove[4]+"--"+remove[5]);
					}
					System.out.println("---------------------------------------");
			   }
		   }finally
		   {
			   if (reader != null)
			   {
				   reader.close();
			   }
		   }
	   }catch(Exception ex)
	   {
		   ex.printStackTrace();
	   }
   }
}
