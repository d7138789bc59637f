/*
 * Parses a text file whose first line is a header. Each header cell is mapped to a field name
 * through the title rule, and every later non-blank line becomes a map from those field names to
 * its trimmed values. The separator from ParserRule is used as a regular expression for both the
 * header and the data lines, so the default "\\|" splits on a literal pipe.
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
 * 标题txt解析器：首行为标题，按标题映射字段名称
 */
public class TitleTxtParser extends ParserFactory
{
	public TitleTxtParser(ParserRule parserRule) 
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
				String title = reader.readLine();
				if(title == null)
				{
					// An empty file has no header; this F004 passes through the ResourceException
					// catch below unchanged instead of becoming F003.
					throw new ResourceException("F004", "该模板类型必须有标题!");
				}
				Map<String, Object> map = null;
				// get key title to field name rule
                JSONObject titleToFieldNameRule = parserRule.get(ParserRule.KEY_TITLE_TO_FILED_NAME);
                String separator = parserRule.getSeparator();
                // initial title field name list
				List<String> titleCode = new ArrayList<String>();
				String[] titles = title.split(separator);
				int indexs = titles.length;
				for (int i = 0; i < indexs; i++) 
				{            	
					String value = titles[i];
					// A header text with no rule entry yields a null field name, which is kept in
					// place so later columns stay aligned.
					String fieldName = titleToFieldNameRule.getString(value);
					titleCode.add(fieldName);
				}
                // read content to end
				while ((line = reader.readLine()) != null) 
				{
					// parser file content step by step
					if(StringUtils.isBlank(line))
					{
						continue;
					}
					// initial map object
					map = new HashMap<String, Object>();
					// parser file content step by step
					String[] values = line.split(separator);
					int len = values.length;
					for (int j = 0; j < len; j++) 
					{            	
						String value = values[j];
						// because：map <key,value>=<字段名称,值>
						map.put(titleCode.get(j), value.trim());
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
		}catch (ResourceException ex) 
		{
			throw ex;
		}catch (Exception ex) 
		{
			// Other failures, such as a missing file or a missing title rule, become F003 naming
			// the file.
			throw new ResourceException("F003", "文件解析失败！请检查文件【" + fi.getName() + "】！", ex);
		}
		fileParserResult.setData(result);
		fileParserResult.setTotal(result.size());
		return fileParserResult;
	}
	
	public static void main(String[] args) 
	{
		File fi = new File("E:\\filetest\\title.txt");
		ParserRule parserRule = new ParserRule();
		JSONObject titleToFieldNameJson = new JSONObject();
		titleToFieldNameJson.put("姓名", "name");
		titleToFieldNameJson.put("年龄", "age");
		parserRule.put(ParserRule.KEY_TITLE_TO_FILED_NAME, titleToFieldNameJson);
		parserRule.put("ruleDecimalFormatter", "########.##");
		parserRule.setTargetFile(fi);
		TitleTxtParser titleTxtParser = new TitleTxtParser(parserRule);
		titleTxtParser.parserRule = parserRule;
		FileParserResult result = titleTxtParser.parse();
		System.out.println(result);
	}
}
