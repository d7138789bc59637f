/*
 * Reads the workbook's sheet at SHEET_INDEX and treats row 0 as a header whose cell texts are
 * mapped to field names through the title rule. Each later existing row then becomes a map from
 * those field names to the cells' string forms. BaseXlsParser supplies the sheet index and the
 * cell conversion. The workbook is closed by try-with-resources whether parsing succeeds or fails.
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
 * 标题excel解析器
 * 	介绍：首行为标题，按标题映射的字段名称替代列
 * 	步骤：
 * 		1-》获取标题与字段名称映射关系规则；
 * 		2-》获取解析文件；
 * 		3-》开启解析：
 * 			3.1-》读取第0行标题，按标题获取每列对应的字段名称；
 * 			3.2-》从第1行开始获取解析行，如果解析行不为null则获取行下列数目；
 *   			3.3-》按列下标获取对应的字段名称，并加入到Map实例中；
 *   		3.4-》将以上Map实例加入到list中；
 * 	注意：
 * 		前置假设：
 * 			1-》假设excel中默认就从第一个sheet中获取解析数据；
 * 			2-》假设解析规则中必须要包含标题与字段名称之间的解析规则；
 * 			3-》假设数据行的列数不多于标题行的列数；
*/
public class TitleXlsParser extends BaseXlsParser
{
	public TitleXlsParser(ParserRule parserRule)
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
			Row titleRow = sheet.getRow(0);
			// A sheet without a row 0 fails with F004, which the ResourceException catch rethrows
			// unchanged.
			if(titleRow == null)
			{
				throw new ResourceException("F004", "该模板类型必须有标题!");
			}
			// get key title to field name rule
            JSONObject titleToFieldNameRule = parserRule.get(ParserRule.KEY_TITLE_TO_FILED_NAME);
			// 获取excel列名称
			List<String> titleCode = new ArrayList<String>();
			int columCount = titleRow.getLastCellNum();
			for(int j = 0; j < columCount; j++)
			{
				String value = getStringCellValue(titleRow.getCell(j));
				// 标题映射为字段名称
				String fieldName = titleToFieldNameRule.getString(value);
				titleCode.add(fieldName);
			}
			// Data starts at index 1 because row 0 is the header; the bound is inclusive since
			// getLastRowNum is the last row's index.
			for(int i = 1; i <= rowTotal; i++)
			{
				Row row = sheet.getRow(i);
				if (row != null)
				{
					// InitialData
					Map<String, Object> map = new HashMap<String, Object>();
					// fetch result row field data
					columCount = row.getLastCellNum();
					for(int j = 0; j < columCount; j++)
					{
						String value = getStringCellValue(row.getCell(j));
						// Cell j is stored under header j, so header cells 姓名, 编码 with data cells
						// Tom, A1 give {name=Tom, code=A1}. A data row with more cells than the
						// header throws an index error, which is reported as F003.
						map.put(titleCode.get(j), value);
					}
					// add row to result list
					result.add(map);
				}
			}
			fileParserResult.setTotal(result.size());
		}catch(ResourceException e)
		{
			throw e;
		}catch(Exception e)
		{
			throw new ResourceException("F003", "Excel解析失败！请检查excel文件【" + fi.getName() + "】！", e);
		}
		fileParserResult.setData(result);
		return fileParserResult;
	}
	
	public static void main(String[] args) 
	{
		File fi = new File("E:\\filetest\\test.xlsx");
		ParserRule parserRule = new ParserRule();
		JSONObject titleToFieldNameJson = new JSONObject();
		titleToFieldNameJson.put("姓名", "name");
		titleToFieldNameJson.put("编码", "code");
		parserRule.put(ParserRule.KEY_TITLE_TO_FILED_NAME, titleToFieldNameJson);
		parserRule.put("ruleDecimalFormatter", "########.##");
		parserRule.setTargetFile(fi);
		TitleXlsParser titleXlsParser = new TitleXlsParser(parserRule);
		titleXlsParser.parserRule = parserRule;
		FileParserResult result = titleXlsParser.parse();
		System.out.println(result);
	}
}
