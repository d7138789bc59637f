/*
 * Parses a delimited text file into one map per line, mapping the j-th separated value to the
 * field name the index rule gives for key j. The separator from ParserRule is taken as plain text:
 * it is searched for literally, then escaped with a backslash before being used as a split regex,
 * so it is expected to be a single character such as "|". newInstance never builds this parser; it
 * is constructed directly with a ParserRule.
 */
package com.evberia.base.fileanalyzing;

import com.alibaba.fastjson.JSONObject;
import com.evberia.common.exception.ResourceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 指定索引的文档解析器
 * 	介绍：解析到每个字段赋予索引去替代字段名称
 * 	步骤：
 * 		1-》获取字段名称与索引映射关系规则（字段名称对应的索引从0开始）；
 * 		2-》获取解析文件；
 *  	3-》开启文件之间的行解析：
 *  		3.1-》循环读取数据行：
 *   				3.1.1-》跳过isBlank(line)为true的行，以及不包含分割符的行；
 *    				3.1.2-》移除行数据中的"0x0d0x0a"字符串；
 *   				3.1.3-》按分割符分割，循环映射索引与字段名称并存入Map中；
 *   				3.1.4-》将以上Map实例加入到list中；
 * 	注意：
 * 		前置假设：
 * 			1-》假设解析规则中必须要包含键索引与字段名称之间的解析规则；
 * 			2-》分割符按普通字符传入（例如"|"），分割时会在前面加上转义符；
*/
public class SyncFileParser extends ParserFactory
{
	public SyncFileParser(ParserRule parserRule) 
	{
		super(parserRule);
	}
	
	@Override
	public FileParserResult parse()
	{
		File fi = parserRule.getTargetFile();
		FileParserResult fileParserResult = new FileParserResult();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(fi));
				String line = null;
				Map<String, Object> map = null;
				JSONObject indexToFieldNameRule = parserRule.get(ParserRule.KEY_INDEX_TO_FILED_NAME);
				String separator = parserRule.getSeparator();
				while ((line = reader.readLine()) != null) 
				{
					// validate line
					if(StringUtils.isBlank(line) || !line.contains(separator))
					{
						// Lines that are blank or that do not contain the separator at all are
						// skipped and not counted.
						continue;
					}
					// Removes the literal text "0x0d0x0a" wherever it appears, before splitting.
					line = line.replace("0x0d0x0a", "");
					// initial map object
					map = new HashMap<String, Object>();
					// parser file content step by step
					String[] values = line.split("\\" + separator);
					// String.split drops trailing empty strings, so "a|b|" gives two values, a and
					// b. With rule {"0":"x","1":"y"} these become {x=a, y=b}, and each value is
					// trimmed.
					int len = values.length;
					for (int j = 0; j < len; j++) 
					{            	
						String value = values[j];
						// 注意：这里索引不是硬编码，而是转换而成的，因为key必须是字符串
						map.put(indexToFieldNameRule.getString(String.valueOf(j)), value.trim());
					}
					result.add(map);
				}
			}finally 
			{
			    if (reader != null) 
			    {
			    	reader.close();
			    }
		  	}
		}catch (Exception ex) 
		{
			// Every failure is reported as F003 naming the file.
			throw new ResourceException("F003", "文件解析失败！请检查文件【" + fi.getName() + "】！", ex);
		}
		fileParserResult.setData(result);
		fileParserResult.setTotal(result.size());
		return fileParserResult;
	}
	
	public static void main(String[] args) 
	{
		File fi = new File("G:\\test.DATA");
		ParserRule parserRule = new ParserRule();
		JSONObject indexToFieldNameJson = new JSONObject();
		indexToFieldNameJson.put("0", "hlrNo");
		indexToFieldNameJson.put("1", "hlrName");
		indexToFieldNameJson.put("2", "hlrDesc");
		indexToFieldNameJson.put("3", "provCode");
		indexToFieldNameJson.put("4", "cityCode");
		parserRule.setSeparator("|");
		parserRule.put(ParserRule.KEY_INDEX_TO_FILED_NAME, indexToFieldNameJson);
		parserRule.setTargetFile(fi);
		SyncFileParser indexTxtParser = new SyncFileParser(parserRule);
		FileParserResult result = indexTxtParser.parse();
		System.out.println(result);
	}
}
