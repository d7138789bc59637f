/*
 * Treats each non-blank line of a text file as one record with a single field. The trimmed line is
 * stored under the field name that the index rule maps to key "0". parse() reads the target file
 * from the shared ParserRule, collects one map per line and returns the maps with their count.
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
 * 简单txt行解析器
 * 	介绍：每一行都为单独字段
 * 	步骤：
 * 		1-》获取字段名称与索引映射关系规则（这里也就只用到了键为0，如果多于0可能就需要自己检查了，或者自己扩展该类）
 * 		2-》获取解析文件；
 * 		3-》开启行解析：
 *   		3.1-》循环读取输入流中的数据行：
 *           	 	3.1.1-》创建一个Map实例对象；
 *   				3.1.2-》跳过isBlank(line)为true的行；
 *   				3.1.3-》将去除首尾空白的整行赋予到键0对应的字段名称中；
 *   				3.1.4-》将以上Map实例加入到list中；
*/
public class SimpleTxtParser extends ParserFactory
{
	public SimpleTxtParser(ParserRule parserRule) 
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
				// get key index to field name rule
                JSONObject indexToFieldNameRule = parserRule.get(ParserRule.KEY_INDEX_TO_FILED_NAME);
                // read content to end
				while ((line = reader.readLine()) != null) 
				{
					// initial map object
					map = new HashMap<String, Object>();
					// parser file content step by step
					if(StringUtils.isBlank(line))
					{
						// Blank or whitespace-only lines are dropped here, so the map made above
						// for them is discarded and they are not counted.
						continue;
					}
					// For example, with rule {"0":"name"} the line "  Tom " becomes {name=Tom}; if
					// the rule has no entry for "0", the key is null.
					map.put(indexToFieldNameRule.getString("0"), line.trim());
				    result.add(map);
				}
			}finally 
			{
			    // The reader is null only when opening the file failed, so closing is skipped in
			    // that case.
			    if (reader != null) 
			    {
			    	reader.close();
			    }
		  	}
		}catch (Exception ex) 
		{
			// Any failure is reported as F003 with the file name. This includes an unreadable
			// file, or a missing index rule once a non-blank line is reached.
			throw new ResourceException("F003", "文件解析失败！请检查文件【" + fi.getName() + "】！", ex);
		}
		fileParserResult.setData(result);
		fileParserResult.setTotal(result.size());
		return fileParserResult;
	}
	
	public static void main(String[] args) 
	{
		File fi = new File("g:\\simpleTxt.txt");
		ParserRule parserRule = new ParserRule();
		JSONObject indexToFieldNameJson = new JSONObject();
		indexToFieldNameJson.put("0", "name");
		parserRule.put(ParserRule.KEY_INDEX_TO_FILED_NAME, indexToFieldNameJson);
		parserRule.setTargetFile(fi);
		SimpleTxtParser simpleTxtParser = new SimpleTxtParser(parserRule);
		FileParserResult result = simpleTxtParser.parse();
		System.out.println(result);
	}
}
