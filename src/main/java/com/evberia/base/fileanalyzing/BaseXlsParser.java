/*
 * Turns one POI spreadsheet cell into trimmed text for subclasses built on ParserFactory with a
 * ParserRule. Dates become yyyy-MM-dd, numbers print with no fraction digits, booleans become
 * "true" or "false", and null or blank cells give an empty string.
 */
package com.evberia.base.fileanalyzing;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * excel解析器
 *
 */
public abstract class BaseXlsParser extends ParserFactory{
	public BaseXlsParser(ParserRule parserRule) {
		super(parserRule);
	}

	//日期格式化器
	private static final DateFormat DATEFORMAT_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");

	//数值格式化器
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#");
	
	//默认获取第一个sheet页
	protected static final int SHEET_INDEX = 0;
	
	/**
	 * Excel String格式化工具
	 * @param cell
	 * @return
	 */
	protected String getStringCellValue(Cell cell){
		if(null==cell)
			return "";

		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
			// Excel stores dates as numbers, so the cell's format decides between a date string
			// and a plain number, such as 12.0 printed as "12".
			if(DateUtil.isCellDateFormatted(cell)){
				//对日期格式的处理
				return DATEFORMAT_YYYY_MM_DD.format(cell.getDateCellValue()).trim();
			}else{
				//对数值格式的处理
				return String.valueOf(DECIMAL_FORMAT.format(cell.getNumericCellValue())).trim();
			}
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue().trim();
		case Cell.CELL_TYPE_BLANK:
			return "";
		case Cell.CELL_TYPE_BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue()).trim();
		}
        // Every other cell type, such as formula or error cells, also yields an empty string.
        return "";
	}
}
