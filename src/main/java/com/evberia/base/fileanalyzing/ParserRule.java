package com.evberia.base.fileanalyzing;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文档解析规则
 * 	一般标准Json格式：
 * 		{
 * 			"keyIndexToFieldName":{
 * 				"0":"fieldName"
 * 			},
 * 			"keyTitleToFieldName":{
 * 				"姓名":"name"
 * 			},
 * 			"ruleDecimalFormatter" : "########.##"
 * 		}
 *  注意：
 *  	1-》keyXXX与ruleXXX都可用于与文档映射，并且Map集合key应该为json，而value只是为字符串；
 *  	2-》该类主要是或者各个字段之间的关系或者操作方式；
 *  	3-》注意该类的相对独立性（只是相对，建议只是在一个实例中操作该类，避免出现线程安全等问题）
*/
public class ParserRule 
{
	private static Logger logger = LoggerFactory.getLogger(ParserRule.class);
		
	// parser reference rule for key of title to field name
	public static final String KEY_TITLE_TO_FILED_NAME = "keyTitleToFieldName";
	// parser reference rule for key of index to field name
	public static final String KEY_INDEX_TO_FILED_NAME = "keyIndexToFieldName";
	// parser target file
	private File targetFile;
	// target file type(txt/xls)
	private String targetFileType;
	// Simple/Index/Title 
	private String analyzingType;
	// target file line separator
	private String separator = "\\|";
	private int lineIndex = 0;
	// json rule
	private JSONObject parentJsonObject = new JSONObject();
	
	/**
	 * put property
	 *  not thread safety
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value)
	{
		parentJsonObject.put(key, value);
	}

	/**
	 * get json object property
	 * @param key
	 * @return
	 */
	public JSONObject get(String key)
	{
		return parentJsonObject.getJSONObject(key);
	}
	
	/**
	 * get string property
	 * @param key
	 * @return
	 */
	public String getString(String key)
	{
		return parentJsonObject.getString(key);
	}

	/**
	 * parse all property to json string
	 * @return
	 */
	public String toJSONString()
	{
		return parentJsonObject.toJSONString();
	}
	
	/**
	 * 解析json字符串为实例对象
	 * @param text json字符串
	 */
	public void parseObject(String text)
	{
		logger.debug(text);
		parentJsonObject = JSONObject.parseObject(text);
	}
	
	/**
	 * get target file
	 * @return target file object
	 */
	public File getTargetFile() 
	{
		return targetFile;
	}
	
	/**
	 * set target file
	 * @param targetFile target file object
	 */
	public void setTargetFile(File targetFile) 
	{
		this.targetFile = targetFile;
	}
	
	/**
	 * get target file type
	 * @return 目标文件类型的字符串表示
	 */
	public String getTargetFileType()
	{
		return targetFileType;
	}
	
	/**
	 * set target file type
	 * @param targetFileType 目标文件类型的字符串表示
	 */
	public void setTargetFileType(String targetFileType)
	{
		this.targetFileType = targetFileType;
	}
	
	/**
	 * 获取解析类型[simple/index/title]
	 * @return
	 */
	public String getAnalyzingType()
	{
		return analyzingType;
	}
	
	/**
	 * 设置解析类型[simple/index/title]
	 * @param analyzingType 解析类型
	 */
	public void setAnalyzingType(String analyzingType)
	{
		this.analyzingType = analyzingType;
	}
	
	/**
	 * 获取行解析的字符串
	 * @return
	 */
	public String getSeparator() 
	{
		return separator;
	}
	
	/**
	 * 设置行解析的字符串，此处可能有多种情况需要注意下：
	 * 	1-》如果文档解析的数据如下："name1|72|desc|code|"，解析的行解析字符串为：\\|
	 * @param separator 行解析的字符串
	 */
	public void setSeparator(String separator) 
	{
		this.separator = separator;
	}
	
	/**
	 * 获取起始行的索引位置，默认第0行
	 * @return
	 */
	public int getLineIndex()
	{
		return lineIndex;
	}
	
	/**
	 * 设置起始行的索引位置，默认第0行
	 * @param lineIndex 起始行的索引位置
	 */
	public void setLineIndex(int lineIndex)
	{
		this.lineIndex = lineIndex;
	}

	public static void main(String[] args)
	{
		ParserRule parserRule = new ParserRule();
		
		parserRule.parseObject("{\"keyTitleToFieldName\":{\"姓名\":\"name\",\"编码\":\"code\"}}");
		System.out.println(parserRule.toJSONString());
	}	
}
