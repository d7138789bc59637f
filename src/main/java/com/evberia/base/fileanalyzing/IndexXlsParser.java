/*
 * Reads the workbook's sheet at SHEET_INDEX row by row, starting from the rule's line index. Each
 * existing row becomes a map whose keys come from the rule's column-index-to-field-name JSON (keys
 * "0", "1", ...) and whose values are the cells' string forms. parse() is the entry point, and the
 * ParserRule must already hold the target file and the index rule when it is called. BaseXlsParser
 * supplies the sheet index and the cell conversion.
 */
package com.evberia.base.fileanalyzing;

import com.alibaba.fastjson.JSONObject;
import com.evberia.common.exception.ResourceException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 指定索引excel就解析器
 * 	介绍：解析到每个字段赋予索引去替代字段名称
 * 	步骤：
 * 		1-》获取字段名称与索引映射关系规则，并创建Map实例；
 * 		2-》获取解析文件；
 * 		3-》开启解析：
 * 			3.1-》设置文档行开始索引位置
 * 			3.2-》获取解析行，如果解析行不为null则获取行下列数目；
 *   			3.3-》按列下标获取映射前的字段名称，并加入到Map实例中；
 *   		3.4-》将以上Map实例加入到list中；
 * 	注意：
 * 		前置假设：
 * 			1-》假设excel中默认就从第一个sheet中获取解析数据；
 * 			2-》假设解析规则中必须要包含键索引与字段名称之间的解析规则；
 * 			3-》假设文档中数据每行的列数相同，不能存在某些行的列数为其他行的列数；
*/
public class IndexXlsParser extends BaseXlsParser
{
	public IndexXlsParser(ParserRule parserRule)
	{
		super(parserRule);
	}
	
	@Override
	public FileParserResult parse()
	{
		File fi = parserRule.getTargetFile();
		FileParserResult fileParserResult = new FileParserResult();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try (Workbook workbook = WorkbookFactory.create(fi))
		{
			Sheet sheet = workbook.getSheetAt(SHEET_INDEX);
			int rowTotal = sheet.getLastRowNum();
			// getLastRowNum is the zero-based index of the last row, so the bound is inclusive; a
			// lineIndex of 1 skips a header row at index 0.
			for(int i = parserRule.getLineIndex(); i <= rowTotal; i++)
			{
				Row row = sheet.getRow(i);
				// Rows absent from the sheet come back null and are skipped, so they add no entry
				// to the result.
				if (row != null)
				{
					// create key index to field name reference(one method)
					JSONObject indexToFieldNameRule = parserRule.get(ParserRule.KEY_INDEX_TO_FILED_NAME);
					// fetch result row field data
					Map<String, Object> map = new HashMap<String, Object>();
					// getLastCellNum is one past the last cell index, or -1 for a row with no
					// cells; in that case the loop does not run and an empty map is still added.
					int columCount = row.getLastCellNum();
					for(int j = 0; j < columCount; j++)
					{
						String value = getStringCellValue(row.getCell(j));
						// Column j is looked up under the string key of j, so with rule
						// {"0":"name","1":"age"} and cells Tom, 20 the map is {name=Tom, age=20}.
						// A column with no rule entry gets a null key.
						map.put(indexToFieldNameRule.getString(String.valueOf(j)), value);
					}
					// add row to result list
					result.add(map);
				}
			}
			fileParserResult.setTotal(result.size());
		}catch(Exception e)
		{
			// Every failure, including a missing index rule, is reported as F003 naming the file.
			throw new ResourceException("F003", "Excel解析失败！请检查excel文件【" + fi.getName() + "】！", e);
		}
		fileParserResult.setData(result);
		return fileParserResult;
	}
	
	public static void main(String[] args) 
	{
		File fi = new File("g:\\indexXls.xls");
		ParserRule parserRule = new ParserRule();
		JSONObject indexToFieldNameJson = new JSONObject();
		indexToFieldNameJson.put("0", "name");
		parserRule.put(ParserRule.KEY_INDEX_TO_FILED_NAME, indexToFieldNameJson);
		parserRule.setTargetFile(fi);
		
		IndexXlsParser indexXlsParser = new IndexXlsParser(parserRule);
		FileParserResult result = indexXlsParser.parse();
		System.out.println(result);
	}
}
