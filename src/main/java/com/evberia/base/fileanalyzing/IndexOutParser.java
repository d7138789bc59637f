/*
 * Turns each line of a delimited text file from the ParserRule into a map, naming each column
 * through the rule's index-to-field-name JSON. Lines before the rule's line index are skipped, and
 * so are blank lines. The file is read with the platform default charset, and any failure is
 * rethrown as a ResourceException with code F003.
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
 * index文件解析器
 * 
 * 
 */
public class IndexOutParser extends ParserFactory {
	
	public IndexOutParser(ParserRule parserRule) {
		super(parserRule);
	}
	
	@Override
	public FileParserResult parse() {
		File file = parserRule.getTargetFile();
		
		FileParserResult fileParserResult = new FileParserResult();//解析结果
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();	  
		
		
		try {
			
			BufferedReader reader=null;
			try {
				reader=new BufferedReader(new FileReader(file));
				Map<String,Object> map = null;
				String line = null;
				JSONObject indexToFieldNameRule = parserRule.get(ParserRule.KEY_INDEX_TO_FILED_NAME);
				String separator =  parserRule.getSeparator();
				
				int i = 0;
				while ((line = reader.readLine()) != null) {
					// i counts lines read, so the first getLineIndex() lines are skipped. Blank
					// lines after that point skip the increment, but by then i is already past the
					// threshold.
					if(i >= parserRule.getLineIndex()){
						if(StringUtils.isBlank(line))
							continue;
						
						map = new HashMap<String,Object>();				
						// split treats the separator as a regular expression and drops trailing
						// empty fields, so "a,b,," gives two values.
						String[] values = line.split(separator);
						
						int len = values.length;
						String value = null;
						for(int j=0;j<len;j++){
							value = values[j];
							// Column j is looked up under the key "0", "1" and so on. A column
							// with no mapping is stored under a null key, so each later unmapped
							// column replaces the earlier one.
							map.put(indexToFieldNameRule.getString(String.valueOf(j)), value.trim());
						}
						result.add(map);
					}
					i++;
				}
			}finally{
				if(reader!=null)
					reader.close();				
			}
		
		} catch (Exception ex) {
			throw new ResourceException("F003", "文件解析失败！请检查文件【" + file.getName() + "】！", ex);
		}
		fileParserResult.setData(result);
		fileParserResult.setTotal(result.size());
		
		return fileParserResult;			
	}
	
	
	public static void main(String[] args) {
		
		// Sample run that splits on single spaces and maps columns 0 and 1 to name and code.
		File file = new File("G:\\card_22.txt");
		
		ParserRule rule = new ParserRule();
		JSONObject indexToFieldNameJson = new JSONObject();
		indexToFieldNameJson.put("0", "name");
		indexToFieldNameJson.put("1", "code");

		rule.setSeparator(" ");
		rule.put(ParserRule.KEY_INDEX_TO_FILED_NAME, indexToFieldNameJson);
		rule.setTargetFile(file);
		
		IndexOutParser indexTxtParser = new  IndexOutParser(rule);
		FileParserResult result = indexTxtParser.parse();
		System.out.println(result);

	}
	
}
