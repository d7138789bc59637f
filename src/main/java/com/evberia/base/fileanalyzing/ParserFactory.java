/*
 * Serves both as the base type for file parsers and as the selector that builds one from a
 * ParserRule. newInstance matches the rule's file type (txt or xls) and analyzing type (simple,
 * index or title) case-insensitively and returns the matching subclass. It returns null when
 * either value is unknown. parseFile turns that null into an F005 ResourceException and otherwise
 * runs the parser's parse().
 */
package com.evberia.base.fileanalyzing;

import com.alibaba.fastjson.JSONObject;
import com.evberia.common.exception.ResourceException;

import java.io.File;

/**
 * 解析工厂
 *  主要解析txt与xls文档，按文件类型与解析类型创建对应的解析器
*/
public abstract class ParserFactory
{
	public static final String FILE_TYPE_TXT = "txt";
	public static final String FILE_TYPE_XLS = "xls";
	public static final String ANALYZING_TYPE_SIMPLE = "simple";
	public static final String ANALYZING_TYPE_INDEX = "index";
	public static final String ANALYZING_TYPE_TITLE = "title";

	/**
	 * Shared with every subclass, which reads the target file and the mapping rules from it during
	 * parse().
	 */
	protected ParserRule parserRule;
	
	public abstract FileParserResult parse();
	
	public ParserFactory(ParserRule parserRule) 
	{
		this.parserRule = parserRule;
	}
	
	public static ParserFactory newInstance(ParserRule parserRule)
	{
		String fileType = parserRule.getTargetFileType();
		String analyzingType = parserRule.getAnalyzingType();
		// For example, file type "XLS" with analyzing type "Title" skips this block and yields a
		// TitleXlsParser below.
		if(FILE_TYPE_TXT.equalsIgnoreCase(fileType))
		{
			if(ANALYZING_TYPE_SIMPLE.equalsIgnoreCase(analyzingType))
			{
				return new SimpleTxtParser(parserRule);
			}else if(ANALYZING_TYPE_INDEX.equalsIgnoreCase(analyzingType))
			{
				return new IndexTxtParser(parserRule);
			}else if(ANALYZING_TYPE_TITLE.equalsIgnoreCase(analyzingType))
			{
				return new TitleTxtParser(parserRule);
			}
		}
		if(FILE_TYPE_XLS.equalsIgnoreCase(fileType))
		{
			if(ANALYZING_TYPE_SIMPLE.equalsIgnoreCase(analyzingType))
			{
				return new SimpleXlsParser(parserRule);
			}else if(ANALYZING_TYPE_INDEX.equalsIgnoreCase(analyzingType))
			{
				return new IndexXlsParser(parserRule);
			}else if(ANALYZING_TYPE_TITLE.equalsIgnoreCase(analyzingType))
			{
				return new TitleXlsParser(parserRule);
			}
		}
		// Reached for a null or unmatched type, including a txt or xls file with an unknown
		// analyzing type.
		return null;
	}
	
	/**
	 * 解析文件
	 * @param parserRule 解析规则
	 * @return
	 */
	public static FileParserResult parseFile(ParserRule parserRule)
	{
		ParserFactory parser = newInstance(parserRule);
		if(parser == null)
		{
			throw new ResourceException("F005", "不支持的文件类型或解析类型！");
		}
		return parser.parse();
	}
	
	public static void main(String[] args) 
	{
		File fi = new File("C:\\Users\\Administrator\\Desktop\\filetest.txt");
		ParserRule parserRule = new ParserRule();
		JSONObject indexToFieldNameJson = new JSONObject();
		indexToFieldNameJson.put("0", "name");
		parserRule.put(ParserRule.KEY_INDEX_TO_FILED_NAME, indexToFieldNameJson);
		parserRule.setTargetFile(fi);
		parserRule.setTargetFileType(FILE_TYPE_TXT);
		parserRule.setAnalyzingType(ANALYZING_TYPE_SIMPLE);
		System.out.println(ParserFactory.parseFile(parserRule));
	}
}
