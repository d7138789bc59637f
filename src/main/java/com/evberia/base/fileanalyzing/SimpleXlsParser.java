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
 * 简单excel行解析器（这里的简单不是因为实例简单，而是具体解析的简单）
 * 	介绍：每行只取第一列作为单独字段
 * 	步骤：
 * 		1-》获取字段名称与索引映射关系规则（这里也就只用到了键为0，如果多于0可能就需要自己检查了，或者自己扩展该类）
 * 		2-》获取解析文件；
 * 		3-》开启解析：
 * 			3.1-》设置文档行开始索引位置
 * 			3.2-》获取解析行，如果解析行不为null；
 *   			3.3-》创建行的Map对象；
 *   			3.4-》获取第一列数据，并加入到Map中；
 *   			3.5-》将以上Map实例加入到list中；
 * 	注意：
 * 		前置假设：
 * 			1-》假设excel中默认就从第一个sheet中获取解析数据；
 * 			2-》假设解析规则中必须要包含键索引与字段名称之间的解析规则；
 * 			3-》假设文档中数据只存在于第一列；
*/
public class SimpleXlsParser extends BaseXlsParser
{
	public SimpleXlsParser(ParserRule parserRule)
	{
		super(parserRule);
	}
	
	/**
	 * Reads only column 0 of the first sheet, from getLineIndex to the last row inclusive. Missing
	 * rows are skipped, so the total counts only rows that exist.
	 */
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
			for(int i = parserRule.getLineIndex(); i <= rowTotal; i++)
			{
				Row row = sheet.getRow(i);
				if (row != null)
				{
					// create key index to field name reference(one method)
					JSONObject indexToFieldNameRule = parserRule.get(ParserRule.KEY_INDEX_TO_FILED_NAME);
					// fetch result row field data
					Map<String, Object> map = new HashMap<String, Object>();
					// The cell is passed on even when the row has no first cell.
					String value = getStringCellValue(row.getCell(0));
					// Only key "0" of the rule is consulted here, whatever other keys it holds.
					map.put(indexToFieldNameRule.getString("0"), value);
					// add row to result list
					result.add(map);
				}
			}
			// The total is set only on success. On any failure F003 is thrown before data is set.
			fileParserResult.setTotal(result.size());
		}catch(Exception e)
		{
			throw new ResourceException("F003", "Excel解析失败！请检查excel文件【" + fi.getName() + "】！", e);
		}
		fileParserResult.setData(result);
		return fileParserResult;
	}
	
	public static void main(String[] args) 
	{
		File fi = new File("g:\\simpleXls.xls");
		ParserRule parserRule = new ParserRule();
		JSONObject indexToFieldNameJson = new JSONObject();
		indexToFieldNameJson.put("0", "name");
		parserRule.put(ParserRule.KEY_INDEX_TO_FILED_NAME, indexToFieldNameJson);
		parserRule.setTargetFile(fi);
		
		SimpleXlsParser simpleXlsParser = new SimpleXlsParser(parserRule);
		FileParserResult result = simpleXlsParser.parse();
		System.out.println(result);
	}
}
