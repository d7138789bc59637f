/*
 * Reads every sheet of an .xlsx package with a SAX parser and hands each row to the row reader as
 * a list of trimmed cell strings. process opens the package read-only and parses each sheet stream
 * with XSSFSheetXMLHandler, which calls startRow, cell and endRow on this class. cell fills gaps
 * between columns with empty strings, and endRow flushes the list. sheetIndex counts sheets from 0
 * in the order the sheet iterator returns them.
 */
package com.evberia.base.fileanalyzing;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.SheetContentsHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 行读取excel2007(.xlsx)类，基于SAX逐行读取，适用于大文件
 * 	每行的单元格按列依次转为字符串（空单元格为空字符串，去除首尾空白），交给行读取器rowReader
 */
public class Excel2007Reader<T> implements SheetContentsHandler
{
	private IRowReader<T> rowReader;

	/**
	 * Starts at -1 so the first sheet parsed gets index 0.
	 */
	private int sheetIndex = -1;

	private int curRow;

	/**
	 * Column index of the last cell added. It is set to -1 at row start so that column A (0) needs
	 * no padding.
	 */
	private int curCol;

	private List<String> rowlist = new ArrayList<String>();

	public IRowReader<T> getRowReader()
	{
		return rowReader;
	}

	public void setRowReader(IRowReader<T> rowReader)
	{
		this.rowReader = rowReader;
	}

	/**
	 * 读取文件的所有sheet
	 * @param fileName 文件名称
	 * @throws Exception
	 */
	public void process(String fileName) throws Exception
	{
		OPCPackage pkg = OPCPackage.open(fileName, PackageAccess.READ);
		try
		{
			ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
			XSSFReader xssfReader = new XSSFReader(pkg);
			StylesTable styles = xssfReader.getStylesTable();
			XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
			while (sheets.hasNext())
			{
				InputStream sheet = sheets.next();
				try
				{
					sheetIndex++;
					XMLReader parser = SAXHelper.newXMLReader();
					// A null comments table, and false so formula cells report their cached,
					// formatted result instead of the formula.
					parser.setContentHandler(new XSSFSheetXMLHandler(styles, null, strings, this, new DataFormatter(), false));
					parser.parse(new InputSource(sheet));
				} finally
				{
					sheet.close();
				}
			}
		} finally
		{
			// revert closes the package without writing anything back.
			pkg.revert();
		}
	}

	@Override
	public void startRow(int rowNum)
	{
		curRow = rowNum;
		curCol = -1;
		// Clearing here drops anything left over from a previous row.
		rowlist.clear();
	}

	@Override
	public void endRow(int rowNum)
	{
		// 没有单元格的空行跳过
		if (!rowlist.isEmpty())
		{
			// The same list is passed and then cleared, so readers must copy it. Trailing empty
			// cells are never padded.
			rowReader.setRows(sheetIndex, curRow, rowlist);
			rowlist.clear();
		}
	}

	@Override
	public void cell(String cellReference, String formattedValue, XSSFComment comment)
	{
		// With no reference, the cell is taken as the next column. Example: after column B (curCol
		// 1), a cell at D (col 3) adds one empty string for C, leaves curCol at 3, and then adds
		// D's value.
		int col = cellReference == null ? curCol + 1 : new CellReference(cellReference).getCol();
		// 补齐中间缺失的空单元格
		while (++curCol < col)
		{
			rowlist.add("");
		}
		rowlist.add(formattedValue == null ? "" : formattedValue.trim());
	}

	@Override
	public void headerFooter(String text, boolean isHeader, String tagName)
	{
		// 不读取页眉页脚
	}
}
